/*
 * A no-argument lambda that deletes the captured page now on screen, reading the index only when
 * it is invoked.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.compose.runtime.MutableIntState
import one.zoop.sdk.scanner.model.DialogContent
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

class DeleteCurrentImageAction(
    private val viewModel: CameraViewModel,
    private val currentImageDisplayedIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The last remaining page is never deleted here; a null list goes to deletion.
        if (viewModel.capturedImages.value?.size == 1) {
            viewModel.dialogContent.value = DialogContent.ExitPreviewDialog
        } else {
            viewModel.deleteScannedPage(currentImageDisplayedIndex.intValue)
        }
    }
}
