package one.zoop.sdk.scanner.utils

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import one.zoop.sdk.scanner.ScannerActivity
import one.zoop.sdk.scanner.interfaces.IScanner

/**
 * The scanner that ZoopScannerSdkImpl uses by default: starts ScannerActivity through the given
 * launcher, which receives its result.
 */
internal class DefaultScannerLauncher : IScanner {
    override fun launchScanner(context: Context, launcher: ActivityResultLauncher<Intent>) {
        launcher.launch(Intent(context, ScannerActivity::class.java))
    }
}
