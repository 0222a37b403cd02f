/*
 * Acts as a callback that writes an edited button control back into one fixed slot of an
 * observable row, so Compose redraws whatever reads it.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.compose.runtime.snapshots.SnapshotStateList

import one.zoop.sdk.scanner.model.PreviewButtonControl

class ButtonControlUpdater(
    private val buttonControlRow: SnapshotStateList<PreviewButtonControl>,
    private val index: Int
) : (PreviewButtonControl) -> Unit {
    override operator fun invoke(updatedButtonControl: PreviewButtonControl) {
        // The index is fixed at construction; if it is outside the row's bounds when this runs,
        // the assignment throws.
        buttonControlRow[index] = updatedButtonControl
    }
}
