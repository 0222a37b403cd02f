/*
 * Runs after a camera capture. Depending on retake state and the current scanner config, it may
 * start the capture animation on the view model and may then navigate to the preview screen. A
 * null config never starts the animation and never navigates.
 */
package one.zoop.sdk.scanner.ui.layout.Scanner

import android.net.Uri
import androidx.navigation.NavHostController
import one.zoop.sdk.scanner.model.ScanMode
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

internal class CaptureResultHandler(
    private val viewModel: CameraViewModel,
    private val navController: NavHostController,
) : (Any?) -> Unit {
    override fun invoke(capturedUri: Any?) {
        val scanConfig = ScannerConfigManager.getConfig()

        // Start the capture animation for batch mode and for ID cards with fewer than two images
        if (viewModel.isRetake.value != true &&
            (scanConfig?.mode != ScanMode.BATCH || scanConfig.isIdCard)
        ) {
            if (scanConfig?.isIdCard == true && (viewModel.capturedImages.value?.size ?: 0) < 2) {
                // capturedUri must be a non-null Uri, or this cast throws.
                viewModel.startCaptureAnimation(capturedUri as Uri)
            }
        } else if (viewModel.isRetake.value != true) {
            viewModel.startCaptureAnimation(capturedUri as Uri)
        }

        // Navigate to preview screen
        if (viewModel.isRetake.value == true) {
            navController.navigate("previewScreen")
        } else if (scanConfig?.isIdCard == true) {
            // With the back image required, the first capture (one image) stays on the camera and
            // the second (two images) navigates. BATCH mode without an ID card never navigates
            // from here.
            val shouldNavigate =
                !scanConfig.isBackImageRequired || (viewModel.capturedImages.value?.size == 2)
            if (shouldNavigate) {
                navController.navigate("previewScreen")
            }
        } else if (scanConfig?.mode == ScanMode.SINGLE || scanConfig?.mode == ScanMode.OCR) {
            navController.navigate("previewScreen")
        }
    }
}
