/*
 * Runs a page crop as a suspend call. It measures the dragged corner points and shows the crop
 * info dialog on the Main dispatcher when the box is small. It then asks the view model to crop
 * the raw image and hands the resulting path to UpdateCroppedPage, again on Main.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import android.content.Context
import android.graphics.PointF

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import one.zoop.sdk.scanner.model.ScannedPage
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

class CropPageRunner(
    private val updatedPoints: Array<PointF>,
    private val scannedPage: ScannedPage,
    private val viewModel: CameraViewModel,
    private val context: Context,
    private val originalPoints: Array<PointF>,
    private val page: Int
) {
    suspend operator fun invoke() {
        // The threshold is in the units that calculateWidth and calculateHeight return; either
        // side below 50 triggers the warning.
        val minCropSize = 50 // Minimum crop width or height

        val width = calculateWidth(updatedPoints)
        val height = calculateHeight(updatedPoints)

        // The warning does not stop the crop: width 40 and height 300 shows the dialog and still
        // crops.
        if (width < minCropSize || height < minCropSize) {
            // Show warning about small size; the crop still goes ahead

            // switch to Main dispatcher
            withContext(Dispatchers.Main) {
                ShowCropInfoDialog(viewModel).invoke()
            }
        }

        // Both image dimensions are force-unwrapped, so a page with a null height or width throws
        // before cropping. Height is passed before width here, the reverse of the order in
        // UpdateCroppedPage.
        val targetPath = viewModel.initiateCrop(
            scannedPage.rawImagePath,
            scannedPage.imageHeight!!, scannedPage.imageWidth!!,
            updatedPoints,
            context
        )

        // switch to Main dispatcher
        withContext(Dispatchers.Main) {
            UpdateCroppedPage(
                viewModel,
                originalPoints,
                scannedPage,
                targetPath,
                page
            ).invoke()
        }
    }
}
