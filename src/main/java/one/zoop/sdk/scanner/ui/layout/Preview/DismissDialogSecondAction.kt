package one.zoop.sdk.scanner.ui.layout.Preview

import one.zoop.sdk.scanner.viewmodel.CameraViewModel

class DismissDialogSecondAction(private val viewModel: CameraViewModel) :
    () -> Unit {
    override operator fun invoke() {
        // Hides the current dialog.
        viewModel.dialogContent.value = null
    }
}
