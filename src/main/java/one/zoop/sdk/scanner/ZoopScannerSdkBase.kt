package one.zoop.sdk.scanner

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import one.zoop.sdk.scanner.interfaces.ILicenseManager
import one.zoop.sdk.scanner.interfaces.IScanner
import one.zoop.sdk.scanner.model.ScannerConfig
import one.zoop.sdk.scanner.model.ScannerResultData

/**
 * Base class used as an abstraction so that clients can't call the constructor of ZoopScannerSdkImpl
 * directly.
 * This class defines the core functionalities
 *
 * @param activity The activity context.
 * @param licenseManager The license manager instance.
 * @param scanner The scanner instance.
 */
internal sealed class ZoopScannerSdkBase(
  internal val activity: ComponentActivity,
  protected val licenseManager: ILicenseManager,
  protected val scanner: IScanner,
) {
  /**
   * Must be a launcher registered against the activity before it starts; registering later throws
   * in the activity result API.
   */
  protected abstract var startScannerForResult: ActivityResultLauncher<Intent>

  /**
   * Set on each start; a result that comes back goes to the most recently given callback, or
   * nowhere if it is null.
   */
  protected abstract var resultCallback: ((Result<ScannerResultData<*>>) -> Unit)?

  /** Handles the result from the scanner activity.
   * @param resultCode The result code from the scanner activity.
   * @param data The data from the scanner activity, expected to contain "scan_result" as a serializable extra.
   */
  protected abstract fun handleScannerResult(resultCode: Int, data: Intent?)

  /**
   * Launch the Scanner Activity
   *
   * @param callback The callback to be invoked when the scanner activity returns a result.
   */
  fun start(callback: (Result<ScannerResultData<*>>) -> Unit) {
    // All public launches pass through here, so subclasses put their checks in startScanner.
    startScanner(callback)
  }

  /**
   * Starts the scanner activity and handles the result.
   *
   * @param callback The callback to be invoked when the scanner activity returns a result.
   */
  protected abstract fun startScanner(callback: (Result<ScannerResultData<*>>) -> Unit)

  /**
   *  The scanner configuration for ScannerConfig. this implementation should
   *  present at SDK implementation class. The Client application should call
   *  configureScanner() to set the scanner configuration.
   *
   * @param config The scanner configuration Model class instance.
   */
  protected abstract fun configureScanner(config: ScannerConfig)

  /**
   * Initializes the license key with the provided context, license key, and organization ID.
   * This method should be implemented by subclasses to handle the license initialization process.
   *
   * @param context The context required for initializing the license manager.
   * @param licenseKey The license key to be set in the configuration.
   * @param orgPid The organization ID associated with the license.
   */
  protected abstract fun initializeLicenseKey(context: Context, licenseKey: String, orgPid: String?)
}
