/*
 * Handles a single picked image whose URI is fixed when the handler is built. It uses the same
 * animation and navigation rules as the capture-result handler, so no cast of a callback argument
 * is needed. Retaking never animates and always navigates.
 */
package one.zoop.sdk.scanner.ui.layout.Scanner

import android.net.Uri
import androidx.navigation.NavHostController
import one.zoop.sdk.scanner.model.ScanMode
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

internal class SingleImagePickerNavigation(
    private val viewModel: CameraViewModel,
    private val uri: Uri,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        val scanConfig = ScannerConfigManager.getConfig()

        // When not retaking, ID cards animate only while fewer than two images exist, BATCH mode
        // without an ID card always animates, and SINGLE or OCR mode without one never does.
        if (viewModel.isRetake.value != true && (scanConfig?.mode != ScanMode.BATCH ||
                scanConfig.isIdCard)
        ) {
            if (scanConfig?.isIdCard == true &&
                ((viewModel.capturedImages.value?.size ?: 0) < 2)
            ) {
                viewModel.startCaptureAnimation(uri)
            }
        } else if (viewModel.isRetake.value != true) {
            viewModel.startCaptureAnimation(uri)
        }

        if (viewModel.isRetake.value == true) {
            navController.navigate("previewScreen")
        } else if (scanConfig?.isIdCard == true) {
            if (!scanConfig.isBackImageRequired || (viewModel.capturedImages.value?.size == 2)) {
                navController.navigate("previewScreen")
            }
        } else if (scanConfig?.mode == ScanMode.SINGLE) {
            navController.navigate("previewScreen")
        } else if (scanConfig?.mode == ScanMode.OCR) {
            navController.navigate("previewScreen")
        }
    }
}
