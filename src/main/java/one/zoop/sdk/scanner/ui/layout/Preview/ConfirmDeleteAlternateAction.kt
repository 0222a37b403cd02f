package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.navigation.NavHostController

import one.zoop.sdk.scanner.viewmodel.CameraViewModel

class ConfirmDeleteAlternateAction(
    private val viewModel: CameraViewModel,
    private val navController: NavHostController
) : () -> Unit {
    override operator fun invoke() {
        // Same steps in the same order as ConfirmDeleteAction: delete, hide the dialog, then go
        // back.
        viewModel.deleteAllScannedPage()
        viewModel.dialogContent.value = null
        navController.popBackStack()
    }
}
