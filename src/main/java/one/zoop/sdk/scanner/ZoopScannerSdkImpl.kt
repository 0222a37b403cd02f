package one.zoop.sdk.scanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.firebase.firestore.FirebaseFirestore
import io.sentry.Sentry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import one.zoop.sdk.scanner.interfaces.ILicenseManager
import one.zoop.sdk.scanner.interfaces.IScanner
import one.zoop.sdk.scanner.interfaces.IZoopScannerSdk
import one.zoop.sdk.scanner.model.ScannerConfig
import one.zoop.sdk.scanner.model.ScannerResultData
import one.zoop.sdk.scanner.utils.DefaultScannerLauncher
import one.zoop.sdk.scanner.utils.FirestoreService
import one.zoop.sdk.scanner.utils.OrgDetails
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.utils.TxnManager
import unnamed.ScannerResult

/**
 * Implementation of the ZoopScannerSdk interface.
 * This class is responsible for handling scanner configuration and initialization
 * to validate the license & handshake with firebase.
 *
 * @param activity The activity context.
 * @param licenseManager The license manager instance.
 * @param scanner The scanner instance.
 */
internal class ZoopScannerSdkImpl(
  activity: ComponentActivity,
  licenseManager: ILicenseManager,
  scanner: IScanner = DefaultScannerLauncher(),
) : ZoopScannerSdkBase(activity, licenseManager, scanner), IZoopScannerSdk {

  companion object {
    private const val TAG = "ZoopScannerSdk"
  }

  // Member variables to store clientId, orgId, firestoreSchema, and isSandbox
  internal var clientId: String? = null
  internal var orgId: String? = null
  internal var isSandbox: Boolean = true
  private lateinit var firestoreSchema: FirestoreService

  // Register for Result... this need to be initalized before onCreate() call
  override var startScannerForResult: ActivityResultLauncher<Intent> =
    activity.registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
    ) { result ->
      handleScannerResult(result.resultCode, result.data)
    }
  override var resultCallback: ((Result<ScannerResultData<*>>) -> Unit)? = null

  /**
   * Handle the result from the Scanner Activity
   * @param resultCode: Int
   * @param data: Intent? carrying the ScannerResult as "scan_result"
   */
  override fun handleScannerResult(resultCode: Int, data: Intent?) {
    if (resultCode == Activity.RESULT_OK) {
      // A missing or differently typed extra gives null here, or a cast error for a wrong type;
      // with null, no callback fires.
      val result = data?.getSerializableExtra("scan_result") as ScannerResult?
      if (result != null) {
        val scanResultData = ScannerResultData(result.data, result.createdAt, result.status, result.message)
        resultCallback?.invoke(Result.success(scanResultData))
      }
    } else {
      // A non-OK code with no "scan_result" extra, as when the user backs out, still ends the
      // scan for the caller with a failure.
      val result = data?.getSerializableExtra("scan_result") as ScannerResult?
      if (result != null) {
        // Only the message reaches the caller on failure.
        resultCallback?.invoke(Result.failure(Exception(result.message)))
      } else {
        resultCallback?.invoke(Result.failure(Exception("Scan cancelled by the user.")))
      }
    }
  }

  /**
   * Start the scanner
   */
  override fun startScanner(callback: (Result<ScannerResultData<*>>) -> Unit) {
    try {
      resultCallback = callback
      // Check if license key is verified
      if (!licenseManager.isLicenseValid()) {
        val errorMessage = "License is not initialized yet."
        Log.e(TAG, errorMessage)
        resultCallback?.invoke(Result.failure(Exception(errorMessage)))
        return
      }

      // Check if scanner configuration is available
      if (ScannerConfigManager.getConfig() == null) {
        val errorMessage = "ScannerConfig is not initialized yet."
        Log.e(TAG, errorMessage)
        resultCallback?.invoke(Result.failure(Exception(errorMessage)))
        return
      }

      // Start a new transaction when the scanner is launched
      if (clientId != null && orgId != null) {
        TxnManager.startNewTransaction(clientId!!, orgId!!, isSandbox)
      }

      // We are now actually starting the Scanner Activity !
      scanner.launchScanner(activity, startScannerForResult)

    } catch (e: Exception) {
      Log.e(TAG, "Failed to start ScannerActivity", e)
      resultCallback?.invoke(Result.failure(e))
      Sentry.captureException(e)
    }
  }


  /**
   * Configure the scanner
   * @param config: ScannerConfig
   */
  public override fun configureScanner(
    config: ScannerConfig
  ) {
    // Set the configuration in ScannerConfigManager
    ScannerConfigManager.setConfig(config)
  }

  /**
   * Initialize the license key
   * This method is called from the client
   * @param context: Context
   * @param licenseKey: String
   * @param orgPid: String?
   */
  public override fun initializeLicenseKey(
    context: Context,
    licenseKey: String,
    orgPid: String?
  ) {
    // Call the license manager to get the client, and validate the license key
    licenseManager.setLicenseKey(context, licenseKey, orgPid) { isLicenseValid ->
      val parts = licenseKey.split(":")
      // Only a key of exactly one colon, as "client:secret", sets clientId; any other shape leaves
      // clientId and orgId null.
      if (parts.size == 2) {
        clientId = parts[0]

        // **Only fetch orgPid and isSandbox if license is valid**
        if (isLicenseValid) {
          // Runs off the main thread, so orgId and isSandbox stay unset for a while after the
          // license callback; a scan started before then begins no transaction.
          CoroutineScope(Dispatchers.IO).launch {
            val orgDetails = fetchOrgDetailsFromLicense(clientId ?: "")
            // An orgPid from the caller wins over the fetched one; if both are null, orgId stays
            // null.
            orgId = orgPid ?: orgDetails?.orgPid // Set orgId once when valid
            // Missing details or a failed fetch leave the mode as sandbox.
            isSandbox = orgDetails?.isSandbox ?: true // Default to true if missing
          }
        }
      }
    }
  }

  /**
   * Fetch the org details from the license key
   * @param clientId: String
   * @return OrgDetails
   */
  internal suspend fun fetchOrgDetailsFromLicense(
    clientId: String
  ): OrgDetails? {
    return try {
      val db = FirebaseFirestore.getInstance()
      // Rebuilt on every fetch, so firestoreSchema is only set once this line runs.
      firestoreSchema = FirestoreService(db)
      firestoreSchema.getOrgDetails(clientId)
    } catch (e: Exception) {
      // Failure returns null, which the caller treats as no org details.
      Sentry.captureException(e)
      Log.e(TAG, "Error fetching org details: ${e.message}")
      null
    }
  }
}
