/*
 * Callable that accepts corners and a cropped file path, then hands both with the stored Uri to
 * the model.
 */
package one.zoop.sdk.scanner.viewmodel

import android.graphics.PointF
import android.net.Uri

class GalleryCropCallback(
    private val model: CameraViewModel,
    private val savedUri: Uri,
) : (List<PointF>, String) -> Unit {
    override fun invoke(
        updatedCorners: List<PointF>,
        croppedPath: String,
    ) {
        // Both arguments are passed on unchanged.
        model.addCroppedImageToScannedPage(
            savedUri,
            croppedPath,
            updatedCorners,
        )
    }
}
