package one.zoop.sdk.scanner.viewmodel

import android.graphics.PointF
import android.net.Uri

/**
 * Listener class to handle the callback from reRunInference.
 * Adds the cropped image and its corners to the scanned page of the saved image.
 */
internal class CroppedImageListener(
    private val model: CameraViewModel,
    private val savedUri: Uri
) : (List<PointF>, String) -> Unit {
    /**
     * Corners arrive normalized to 0..1 and are stored as such with the cropped path.
     */
    override fun invoke(corners: List<PointF>, croppedImagePath: String) {
        model.addCroppedImageToScannedPage(savedUri, croppedImagePath, corners)
    }
}
