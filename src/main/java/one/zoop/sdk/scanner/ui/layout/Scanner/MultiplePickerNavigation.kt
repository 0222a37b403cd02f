/*
 * Navigates to the preview screen after a multiple-image pick, without starting any animation. It
 * navigates on retake, in SINGLE or OCR mode, and for ID cards: once exactly two images exist when
 * the back image is required, or right away when it is not. BATCH mode without an ID card, and a
 * null config, never navigate.
 */
package one.zoop.sdk.scanner.ui.layout.Scanner

import androidx.navigation.NavHostController
import one.zoop.sdk.scanner.model.ScanMode
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

internal class MultiplePickerNavigation(
    private val viewModel: CameraViewModel,
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        if (viewModel.isRetake.value == true) {
            navController.navigate("previewScreen")
        } else if (ScannerConfigManager.getConfig()?.mode == ScanMode.SINGLE) {
            navController.navigate("previewScreen")
        } else if (ScannerConfigManager.getConfig()?.mode == ScanMode.OCR) {
            navController.navigate("previewScreen")
        } else if (ScannerConfigManager.getConfig()?.isIdCard == true &&
            ScannerConfigManager.getConfig()?.isBackImageRequired == true &&
            (viewModel.capturedImages.value?.size == 2)
        ) {
            navController.navigate("previewScreen")
        } else if (ScannerConfigManager.getConfig()?.isIdCard == true &&
            ScannerConfigManager.getConfig()?.isBackImageRequired != true
        ) {
            navController.navigate("previewScreen")
        }
    }
}
