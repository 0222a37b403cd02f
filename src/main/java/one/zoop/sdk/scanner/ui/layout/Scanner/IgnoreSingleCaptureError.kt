package one.zoop.sdk.scanner.ui.layout.Scanner

import androidx.camera.core.ImageCaptureException

/**
 * Error callback for the single image picker that ignores the error.
 */
internal object IgnoreSingleCaptureError : (ImageCaptureException) -> Unit {
    /**
     * Single-picker failures are dropped silently, with no log or user feedback.
     */
    override fun invoke(it: ImageCaptureException) = Unit
}
