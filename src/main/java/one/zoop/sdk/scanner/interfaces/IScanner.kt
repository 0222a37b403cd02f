/*
 * Launches the scanner through the caller's ActivityResultLauncher, so the scan result reaches
 * that launcher's registered callback.
 */
package one.zoop.sdk.scanner.interfaces

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

internal interface IScanner {
    fun launchScanner(
        context: Context,
        launcher: ActivityResultLauncher<Intent>,
    )
}
