package one.zoop.sdk.scanner.ui.core.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// Tells the user that the crop area drawn is smaller than the minimum.
@Composable
fun CropDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text("Crop area too small") },
        text = { Text("The selected area is very small. Drag the corners apart to crop more of the page.") }
    )
}
