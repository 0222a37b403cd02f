package one.zoop.sdk.scanner.ui.layout.Preview

import one.zoop.sdk.scanner.viewmodel.CameraViewModel

class DismissDialogThirdAction(private val viewModel: CameraViewModel) :
    () -> Unit {
    override operator fun invoke() {
        // Hides the current dialog.
        viewModel.dialogContent.value = null
    }
}
