package one.zoop.sdk.scanner

import androidx.activity.ComponentActivity
import one.zoop.sdk.scanner.interfaces.IZoopScannerSdk
import one.zoop.sdk.scanner.utils.LicenseManager

/**
 * ZoopScannerSdk is the entry point for the SDK.
 *  - It uses a singleton pattern to ensure only one instance is created.
 *  - It's a thin wrapper around ZoopScannerSdkImpl; repeated .getInstance() calls
 *    return the same instance.
 *
 */
class ZoopScannerSdk private constructor() {
  companion object {
    /**
     * Volatile makes the write in the synchronized block visible to threads that read without the
     * lock.
     */
    @Volatile
    private var instance: IZoopScannerSdk? = null

    /**
     * Returns the singleton instance of the ZoopScannerSdk.
     */
    fun getInstance(activity: ComponentActivity): IZoopScannerSdk {
      // The first check skips the lock once an instance exists; the second, inside the lock, stops
      // two threads that both saw null from each building one. Later calls ignore their activity
      // argument.
      return instance ?: synchronized(this) {
        instance ?: ZoopScannerSdkImpl(
          activity,
          LicenseManager
        ).also { instance = it }
      }
    }
  }
}
