package one.zoop.sdk.scanner.ui.layout.Scanner

import androidx.camera.core.ImageCaptureException

/**
 * Error callback for image capture that ignores the error.
 */
internal object IgnoreCaptureError : (ImageCaptureException) -> Unit {
    /**
     * Capture failures are dropped silently; nothing is logged or shown.
     */
    override fun invoke(it: ImageCaptureException) = Unit
}
