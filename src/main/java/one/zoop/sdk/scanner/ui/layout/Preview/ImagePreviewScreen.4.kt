/*
 * Renders one entry of a preview toolbar row and routes its taps, by the control's numeric id, to
 * callbacks supplied by the caller. The toggle highlight is read from the shared SnapshotStateList
 * at the given index, so the caller must keep that list and index in step with the control passed
 * in. A toggle flip is reported through onToggle as a copied control, and the caller decides
 * whether to write it back into the row.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.rememberAsyncImagePainter
import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.model.PreviewButtonControl

// Draws one preview button control as a clickable card with an icon and a label.
@Composable
fun ImagePreviewButtonControl(
    previewButtonControl: PreviewButtonControl,
    buttonControlRow: SnapshotStateList<PreviewButtonControl>,
    index: Int,
    rotationCallback: () -> Unit,
    onToggle: (PreviewButtonControl) -> Unit,
    deleteButtonCallback: () -> Unit,
    addButtonCallback: () -> Unit,
    isEnabled: Boolean = true
) {
    val shapes = RoundedCornerShape(4.dp)
    // The background turns the selected colour only when the control is a toggle and the row entry
    // at index holds true; false and null both give white.
    Surface(
            color = if (previewButtonControl.isToggle && buttonControlRow[index].currentToggleState == true) Color(ContextCompat.getColor(LocalContext.current, R.color.cSelectedPreviewColor)) else Color.White,
            shape = shapes,
            modifier = Modifier.clickable(
                    onClick = {
                        if (previewButtonControl.id == 1 && buttonControlRow[index].currentToggleState != null) {
                            // Id 1 toggles: the flipped state is built from the passed control,
                            // not the row entry, and handed to onToggle; nothing changes here, so
                            // the highlight moves only once the caller updates the row.
                            onToggle(previewButtonControl.copy(currentToggleState = !previewButtonControl.currentToggleState!!))
                        } else if (previewButtonControl.id == 3) {
                            // Ids 3, 5 and 6 only fire their callbacks with no state change, and
                            // any other id makes the tap do nothing.
                            rotationCallback()
                        } else if (previewButtonControl.id == 5) {
                            deleteButtonCallback()
                        } else if (previewButtonControl.id == 6) {
                            addButtonCallback()
                        }
                    }
            )
    ) {
        Column(
            modifier = Modifier.width(72.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Horizontal padding of 24 plus 24 inside the 72dp column leaves 24dp, the default
            // Icon size; iconRes goes to Coil's async painter as its model.
            Icon(
                painter = rememberAsyncImagePainter(previewButtonControl.iconRes),
                null,
                modifier = Modifier
                    .padding(start = 24.dp, top = 6.dp, end = 24.dp),
                tint = if(isEnabled) colorResource(id = R.color.promptColour) else colorResource(id = R.color.disabledGreyColor)
            )

            Spacer(modifier = Modifier.height(4.dp))

            // The label shares the icon's enabled or disabled colour; isEnabled only recolours and
            // does not stop the click handler above.
            Text(text = previewButtonControl.name,
                modifier = Modifier.padding(bottom = 6.dp),
                color = if(isEnabled) colorResource(id = R.color.promptColour) else colorResource(id = R.color.disabledGreyColor),
                fontSize = 12.sp,
                style = MaterialTheme.typography.titleMedium)
        }
    }
}
