/*
 * A callback that closes whatever dialog is showing by setting the view model's dialog content to
 * null.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import one.zoop.sdk.scanner.viewmodel.CameraViewModel

class DismissDialogAction(private val viewModel: CameraViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.dialogContent.value = null
    }
}
