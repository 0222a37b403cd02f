/*
 * Stores a finished crop. It converts the original corner points to image-relative form using the
 * page's width and height. It then passes them to the view model with the cropped file's path and
 * the page index.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import android.graphics.PointF

import one.zoop.sdk.scanner.model.ScannedPage
import one.zoop.sdk.scanner.utils.ImageProcessor
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

class UpdateCroppedPage(
    private val viewModel: CameraViewModel,
    private val originalPoints: Array<PointF>,
    private val scannedPage: ScannedPage,
    private val targetPath: String,
    private val page: Int
) {
    operator fun invoke() {
        // Width and height are force-unwrapped, so a page missing either one throws before the
        // view model is updated.
        val relativePoints = ImageProcessor.getRelativePoints(
            originalPoints.toList(),
            scannedPage.imageWidth!!, scannedPage.imageHeight!!
        )

        viewModel.updateCroppedPage(
            relativePoints,
            targetPath,
            page
        )
    }
}
