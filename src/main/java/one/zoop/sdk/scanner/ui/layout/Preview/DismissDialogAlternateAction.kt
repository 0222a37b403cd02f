package one.zoop.sdk.scanner.ui.layout.Preview

import one.zoop.sdk.scanner.viewmodel.CameraViewModel

class DismissDialogAlternateAction(private val viewModel: CameraViewModel) :
    () -> Unit {
    override operator fun invoke() {
        // Same effect as DismissDialogAction: a null value hides the dialog.
        viewModel.dialogContent.value = null
    }
}
