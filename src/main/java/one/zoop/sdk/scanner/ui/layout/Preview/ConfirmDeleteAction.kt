/*
 * Confirms deletion: clears every scanned page through the view model, closes the open dialog,
 * then leaves the screen by popping the back stack.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.navigation.NavHostController

import one.zoop.sdk.scanner.viewmodel.CameraViewModel

class ConfirmDeleteAction(
    private val viewModel: CameraViewModel,
    private val navController: NavHostController
) : () -> Unit {
    override operator fun invoke() {
        viewModel.deleteAllScannedPage()
        viewModel.dialogContent.value = null
        navController.popBackStack()
    }
}
