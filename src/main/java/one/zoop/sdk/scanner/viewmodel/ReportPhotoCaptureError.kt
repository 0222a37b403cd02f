/*
 * Wraps any exception as an ImageCaptureException with ERROR_UNKNOWN and passes it to the given
 * handler.
 */
package one.zoop.sdk.scanner.viewmodel

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

internal fun reportPhotoCaptureError(
    errorHandler: (ImageCaptureException) -> Unit,
    e: Exception
) {
    errorHandler(
        ImageCaptureException(ImageCapture.ERROR_UNKNOWN, "Exception during photo capture", e)
    )
}
