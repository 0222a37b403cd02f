package one.zoop.sdk.scanner

import androidx.activity.ComponentActivity
import one.zoop.sdk.scanner.interfaces.IZoopScannerSdk
import one.zoop.sdk.scanner.utils.LicenseManager

/**
 * ZoopScannerSdk is the entry point for the SDK.
 *  - It uses a singleton pattern to ensure only one instance is created.
 *  - It's a thin wrapper around ZoopScannerSdkImpl; repeated .getInstance() calls with the
 *    same activity return the same instance.
 *
 */
class ZoopScannerSdk private constructor() {
  companion object {
    /**
     * Volatile makes the write in the synchronized block visible to threads that read without the
     * lock.
     */
    @Volatile
    private var instance: ZoopScannerSdkImpl? = null

    /**
     * Returns the singleton instance of the ZoopScannerSdk for this activity.
     */
    fun getInstance(activity: ComponentActivity): IZoopScannerSdk {
      // The first check skips the lock once an instance for this activity exists; the second,
      // inside the lock, stops two threads that both saw none from each building one. A new
      // activity (after rotation or navigation) gets a new instance with its own result launcher,
      // so the destroyed one is not kept.
      return instance?.takeIf { it.activity === activity } ?: synchronized(this) {
        instance?.takeIf { it.activity === activity } ?: ZoopScannerSdkImpl(
          activity,
          LicenseManager
        ).also { instance = it }
      }
    }
  }
}
