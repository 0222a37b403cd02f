/*
 * Runs after each capture to update the auto-capture prompt, optionally play the capture
 * animation, choose whether to open the preview screen, and decide whether auto-capture continues.
 * Scan settings come from ScannerConfigManager, and shared state comes from the analyzer's view
 * model: isRetake and capturedImages. isRetake is read before the navigation branch and read again
 * afterwards, once that branch may have reset it. When auto-capture continues, a new
 * TfLiteAnalyzer built from the current one's views, sizes and navController is attached to the
 * view model's image analyzer.
 */
package one.zoop.sdk.scanner.utility

import android.net.Uri
import one.zoop.sdk.scanner.model.ScanMode
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.viewmodel.CameraViewModel
import one.zoop.sdk.scanner.viewmodel.CornerPointStatus

class CaptureResultHandler(private val analyzer: TfliteHelper.TfLiteAnalyzer) :
    (Any?) -> Unit {

    private fun onCaptured(capturedUri: Any?) {
        analyzer.viewModel.changeAutoCapturePromptState(CornerPointStatus.DETECTED)
        val config = ScannerConfigManager.getConfig()

        // Play the capture animation for batch scans and ID card sides
        if (analyzer.viewModel.isRetake.value != true) {
            if (config?.mode == ScanMode.BATCH && !config.isIdCard) {
                analyzer.viewModel.startCaptureAnimation(capturedUri as Uri)
            }
            else if (config?.isIdCard == true) {
                // The elvis binds tighter than the comparison, so a null list counts as zero. With
                // one stored image the animation plays, and with two it does not.
                if(analyzer.viewModel.capturedImages.value?.size?:0<2)
                    analyzer.viewModel.startCaptureAnimation(capturedUri as Uri)
            }
        }
        if (analyzer.viewModel.isRetake.value == true) {
            analyzer.viewModel.setRetakeValue(false)
            analyzer.navController.navigate("previewScreen")
        }
        else if (config?.isIdCard == true) {
            // With a back side required, preview opens only once both sides are stored, that is,
            // when size is exactly 2.
            if (config.isBackImageRequired) {
                if (analyzer.viewModel.capturedImages.value?.size == 2) {
                    analyzer.viewModel.setRetakeValue(false)
                    analyzer.navController.navigate("previewScreen")
                }
            }
            else {
                analyzer.viewModel.setRetakeValue(false)
                analyzer.navController.navigate("previewScreen")
            }
        }
        else if (config?.mode == ScanMode.SINGLE || config?.mode == ScanMode.OCR) {
            analyzer.viewModel.setRetakeValue(false)
            analyzer.navController.navigate("previewScreen")
        }
        // In SINGLE mode, auto-capture restarts only for an ID card that still needs its back
        // side, meaning exactly one image is stored. Other SINGLE scans stop after the capture.
        // All other modes, and the retake case, restart.
        val shouldRestartAutoCapture = if (analyzer.viewModel.isRetake.value != true) {
            if (ScannerConfigManager.getConfig()?.mode == ScanMode.SINGLE) {
                if (ScannerConfigManager.getConfig()?.isIdCard == true && ScannerConfigManager.getConfig()?.isBackImageRequired == true) {
                    analyzer.viewModel.capturedImages.value?.size == 1
                } else false
            } else true
        } else true
        if (shouldRestartAutoCapture) {
            // Clearing the timeout flag lets the new analyzer time auto-capture from scratch.
            analyzer.viewModel.isAutoCaptureTimeout = false
            // A fresh analyzer on the view model's analyzer thread replaces the current one,
            // reusing this analyzer's view and screen sizes.
            analyzer.viewModel.getImageAnalyzer().setAnalyzer(
                analyzer.viewModel.analyzerExecutor,
                analyzer.viewModel.tfliteHelper.TfLiteAnalyzer(
                    analyzer.drawView,
                    analyzer.cameraPreviewWidth,
                    analyzer.cameraPreviewHeight,
                    viewModel = analyzer.viewModel,
                    context = analyzer.context,
                    screenHeight = analyzer.screenHeight,
                    screenWidth = analyzer.screenWidth,
                    navController = analyzer.navController
                )
            )
        }
    }

    override fun invoke(capturedUri: Any?) {
        onCaptured(capturedUri)
    }
}
