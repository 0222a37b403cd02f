/*
 * Validates a license key of the form clientId:secretKey against Firestore and keeps the outcome
 * in a process-wide flag. setLicenseKey sets up a Firebase app if none exists, builds a
 * FirestoreService, and verifies the key in an IO coroutine. The result is stored, and passed to
 * the callback, on the main thread. isLicenseValid reports that flag, which stays false until a
 * verification returns true.
 */
package one.zoop.sdk.scanner.utils

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.firestore.FirebaseFirestore
import io.sentry.Sentry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import one.zoop.sdk.scanner.interfaces.ILicenseManager
import one.zoop.sdk.scanner.ndk.NdkConnector

object LicenseManager : ILicenseManager {
    /**
     * Volatile, so that threads other than main see the value written in the main-thread block.
     */
    @Volatile
    private var isLicenseValid = false
    private lateinit var firestoreSchema: FirestoreService
    override fun isLicenseValid(): Boolean {
        return isLicenseValid
    }

    override fun setLicenseKey(context: Context, licenseKey: String, orgPid: String?, onValidationComplete: (Boolean) -> Unit) {
        // Firebase is initialized only when the process has no app yet, so repeated calls reuse
        // the existing one.
        if (FirebaseApp.getApps(context).isEmpty()) {
            val option = FirebaseOptions.Builder()
                .setApplicationId("YOUR_FIREBASE_APP_ID")
                .setApiKey(NdkConnector.getApiKey())
                .setProjectId("YOUR_FIREBASE_PROJECT_ID").build()

            FirebaseApp.initializeApp(context, option)
        }

        // The lock covers only creating the service and launching the coroutine. Verification
        // finishes after the lock is released.
        synchronized(this) {
            val firestore = FirebaseFirestore.getInstance()
            firestoreSchema = FirestoreService(firestore)

            // Without a colon, keyParts[1] throws on the caller's thread before any coroutine
            // starts. Any text after a second colon is ignored.
            val keyParts = licenseKey.split(":")
            val clientId = keyParts[0]
            val secretKey = keyParts[1]

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val isValid = firestoreSchema.verifyAndUpdateLicense(clientId, secretKey, orgPid)

                    withContext(Dispatchers.Main) {
                        isLicenseValid = isValid
                        onValidationComplete(isLicenseValid)
                    }
                } catch (e: Exception) {
                    Sentry.captureException(e)
                    Log.e("LicenseManager", e.toString())
                }
            }
        }
    }
}
