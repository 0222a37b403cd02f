/*
 * Tracks one scanning transaction in Firestore through FirestoreService, using IO coroutines.
 * startNewTransaction stores the id from logNewTransaction, and completeTransaction marks that id
 * finished and then clears it, so start must come first. Errors go to Sentry and the log and are
 * not thrown.
 */
package one.zoop.sdk.scanner.utils

import android.util.Log

import com.google.firebase.firestore.FirebaseFirestore

import io.sentry.Sentry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TxnManager {
    private val firestoreService =
        FirestoreService(FirebaseFirestore.getInstance())
    /**
     * Null until a start succeeds and again after a completion succeeds; a second start overwrites
     * it.
     */
    private var currentTransactionId: String? = null

    fun startNewTransaction(clientId: String, orgPid: String, isSandbox: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                currentTransactionId =
                    firestoreService.logNewTransaction(clientId, orgPid, isSandbox)
            } catch (e: Exception) {
                Sentry.captureException(e)
                Log.e("TransactionManager", "Failed to start a new transaction: $e")
            }
        }
    }

    fun completeTransaction(success: Boolean, noOfTransactions: Int) {
        // The id is read at call time, so completing before the start coroutine has stored its id
        // does nothing.
        currentTransactionId?.let { txnId ->
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    firestoreService.markTransactionCompleted(txnId, success, noOfTransactions)
                    // Cleared only on success, so after a failed completion a later call uses the
                    // same id again.
                    currentTransactionId = null
                } catch (e: Exception) {
                    Sentry.captureException(e)
                    Log.e("TransactionManager", "Failed to mark transaction completed: $e")
                }
            }
        }
    }
}
