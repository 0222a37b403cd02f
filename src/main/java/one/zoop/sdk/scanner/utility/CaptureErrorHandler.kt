/*
 * Handles a failed image capture by discarding the exception without further action.
 */
package one.zoop.sdk.scanner.utility

import androidx.camera.core.ImageCaptureException

object CaptureErrorHandler : (ImageCaptureException) -> Unit {
    override fun invoke(it: ImageCaptureException) {
        // Capture errors are ignored
    }
}
