/*
 * A close-button callback that reports a fixed error code and message to the hosting activity
 * through the view model.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import one.zoop.sdk.scanner.viewmodel.CameraViewModel

class SendCloseErrorAction(private val viewModel: CameraViewModel) :
    () -> Unit {
    override operator fun invoke() {
        viewModel.sendErrorToActivity(
            "CLS_BTN",
            "close button clicked-Camera"
        )
    }
}
