/*
 * Opens the crop info dialog by setting the view model's dialog content. CropPageRunner calls this
 * on the Main dispatcher.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import one.zoop.sdk.scanner.model.DialogContent
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

class ShowCropInfoDialog(private val viewModel: CameraViewModel) {
    operator fun invoke() {
        viewModel.dialogContent.value = DialogContent.CropInfoDialog
    }
}
