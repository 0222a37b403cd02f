/*
 * Writes a bitmap to the given file as JPEG, with quality chosen from scanner button state or
 * configuration.
 */
package one.zoop.sdk.scanner.viewmodel

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import one.zoop.sdk.scanner.utils.ScannerConfigManager

suspend fun CoroutineScope.saveGalleryImage(
    photoFile: File,
    bitmap: Bitmap,
    model: CameraViewModel,
) {
    // use closes the stream even when compression throws.
    FileOutputStream(photoFile).use { out ->
        // Full quality when the third scanner button is enabled, otherwise the configured quality
        val imageQuality =
            if (model._scannerButtonStates.value.size > 2 && model._scannerButtonStates.value[2].isEnabled) {
                100
            } else {
                // A missing config falls back to 100.
                ScannerConfigManager.getConfig()?.quality ?: 100
            }
        bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, out)
        out.flush()
    }
}
