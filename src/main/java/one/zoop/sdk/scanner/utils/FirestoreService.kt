/*
 * Checks client credentials and usage quotas against Firestore and records scan transactions. A
 * "keys" document, keyed by client ID, holds the accepted secret hashes and an "org_pid" that
 * points to an "orgs" document. That organisation document holds the sandbox flag and the
 * transaction counters. Callers verify with verifyLicense or verifyAndUpdateLicense, create a
 * record with logNewTransaction, then close it with markTransactionCompleted, which raises the
 * organisation's counters only on success.
 */
package one.zoop.sdk.scanner.utils

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.tasks.await

class FirestoreService(private val firestore: FirebaseFirestore) {

    /**
     * Builds the lowercase hex MD5 of the UTF-8 bytes; signum 1 makes BigInteger treat the digest
     * as unsigned, and %032x zero-pads, so a digest starting with zero bytes still gives 32
     * characters.
     */
    fun String.toMD5(): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(this.toByteArray(Charsets.UTF_8))
        val bigInt = BigInteger(1, digest)
        return String.format("%032x", bigInt)
    }

    /**
     * Returns true only when the client's key document exists and its "secret_key_hash" list
     * contains the hash of secretKey; otherwise it logs and returns false.
     */
    suspend fun verifyLicense(clientId: String, secretKey: String): Boolean {
        val document = firestore.collection("keys").document(clientId).get().await()
        val encryptedSecret = secretKey.toMD5()
        return if (document.exists() && (document["secret_key_hash"] as List<String>).contains(encryptedSecret)) {
            true
        } else {
            Log.v("License Verification failed", "Incorrect License Key has been passed")
            false
        }
    }

    /**
     * Resolves the organisation through the client's key document, returning null when "org_pid"
     * is absent or the organisation document does not exist.
     */
    suspend fun getOrgDetails(clientId: String): OrgDetails? {
        val keyDocument = firestore.collection("keys").document(clientId).get().await()
        val orgPid = keyDocument.getString("org_pid") ?: return null
        val orgDocument = firestore.collection("orgs").document(orgPid).get().await()
        if (!orgDocument.exists()) return null

        val isSandbox = orgDocument.getBoolean("is_sandbox") ?: true // Default to sandbox
        return OrgDetails(orgPid, isSandbox)
    }


    /**
     * Checks the credentials first and the quota second; any exception thrown along the way, from
     * Firestore or from a cast, is caught and turned into false.
     */
    suspend fun verifyAndUpdateLicense(clientId: String, secretKey: String, orgPid: String?): Boolean {
        return try {
            // Step 1: Validate clientId and secretKey
            val keyDocument = firestore.collection("keys").document(clientId).get().await()
            if (!keyDocument.exists()) {
                Log.v("License Verification", "Invalid client ID.").let { return false }
            }

            val encryptedSecret = secretKey.toMD5()
            // The safe cast makes a missing or non-list "secret_key_hash" field return false
            // instead of throwing.
            val secretKeyHash = keyDocument.get("secret_key_hash") as? List<String> ?: return false
            if (!secretKeyHash.contains(encryptedSecret)) {
                Log.v("License Verification", "Invalid secret key.")
                return false
            }
            // Step 2: Retrieve orgPid from keyDocument
            val retrievedOrgPid = keyDocument.getString("org_pid") ?: return false

            // Step 3: Fetch organization details
            val orgDocument = firestore.collection("orgs").document(retrievedOrgPid).get().await()
            if (!orgDocument.exists()) {
                Log.v("License Verification", "Organization not found.").let { return false }
            }

            val isSandbox = orgDocument.getBoolean("is_sandbox") ?: true // Default to sandbox
            // Sandbox organisations are measured against the sandbox fields and all others against
            // the annual ones. A missing count reads as 0 and a missing limit as 1000, so a stored
            // count of 1000 with no stored limit fails the check.
            val annualCountField = if (isSandbox) "sandbox_txn_count" else "annual_txn_count"
            val annualLimitField = if (isSandbox) "sandbox_txn_limit" else "annual_txn_limit"
            val annualTransactionCount = orgDocument.getLong(annualCountField)?: 0L
            val annualTransactionLimit = orgDocument.getLong(annualLimitField)?: 1000L

            // Check annual transaction limits
            if (annualTransactionCount >= annualTransactionLimit) {
                Log.v("License Verification", if (isSandbox) "Sandbox transaction limit exceeded." else "Annual transaction limit exceeded.")
                return false
            }

            val monthlyCountField = if (isSandbox) "sandbox_txn_count" else "monthly_txn_count"
            val monthlyLimitField = if (isSandbox) "sandbox_txn_limit" else "monthly_txn_limit"
            // Check monthly transaction limits
            if (monthlyCountField >= monthlyLimitField) {
                Log.v("License Verification", "Monthly transaction limit exceeded.").let { return false }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Firestore generates the document ID, which is returned so the caller can later pass it to
     * markTransactionCompleted.
     */
    suspend fun logNewTransaction(clientId: String, orgPid: String, isSandbox: Boolean): String {
        val transactionData = mapOf(
            "timestamp" to System.currentTimeMillis(),
            "client_id" to clientId,
            "org_pid" to orgPid,
            "transaction_type" to if (isSandbox) "sandbox" else "production",
            "initialise" to true,
            "completed" to false // Default to not completed
        )
        return firestore.collection("transactions").add(transactionData).await().id
    }

    /**
     * Reads the transaction to find its organisation and mode, and stops silently if the
     * transaction or its "org_pid" is missing.
     */
    suspend fun markTransactionCompleted(transactionId: String, success: Boolean, size: Int) {
        val transactionDocument = firestore.collection("transactions").document(transactionId).get().await()
        if (!transactionDocument.exists()) return

        val orgPid = transactionDocument.getString("org_pid") ?: return
        val isSandbox = transactionDocument.getString("transaction_type") == "sandbox"
        val countField = if (isSandbox) "sandbox_txn_count" else "annual_txn_count"

        // Update the transaction completion status
        firestore.collection("transactions").document(transactionId)
            .update("completed", success).await()

        // The completion flag is written before this check, so a failed run is still recorded as
        // completed=false while counters and pages_scanned stay unchanged.
        if (!success) return

        val orgDocument = firestore.collection("orgs").document(orgPid).get().await()
        // A missing counter starts from 0, so the first successful transaction writes 1.
        val count = orgDocument.getLong(countField) ?: 0L
        firestore.collection("orgs").document(orgPid).update(countField, count + 1).await()
        firestore.collection("orgs").document(orgPid).update(countField, count + 1).await()
        firestore.collection("transactions").document(transactionId).update("pages_scanned", size).await()
        firestore.collection("orgs").document(orgPid).update("monthly_txn_count", count + 1).await()
    }
}
