/*
 * Shows a modal confirmation before leaving a scan: ExitScanDialog puts ExitDialogContent on a
 * white, rounded card inside a Dialog window, and the content stacks the title, the body and a
 * right-aligned Cancel/Yes pair. Neither callback hides the dialog by itself. The caller must stop
 * calling ExitScanDialog, as the preview does by clearing a remembered flag.
 */
package one.zoop.sdk.scanner.ui.core.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun ExitScanDialog(
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit,
    title: String,
    body: String,
) {
    // A back press or a tap outside the card calls onDismissRequest, the same callback that Cancel
    // uses.
    Dialog(onDismissRequest = onDismissRequest) {
        Card(
            modifier = Modifier,
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            ExitDialogContent(
                title = title,
                body = body,
                onDismissRequest = { onDismissRequest() },
                onConfirmation = { onConfirmation() }
            )
        }
    }
}

// Title, body and the two choices of the exit dialog's card.
@Composable
fun ExitDialogContent(
    title: String,
    body: String,
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit,
) {
    Column(modifier = Modifier.padding(24.dp)) {
        Text(text = title, color = Color.Black)
        Text(text = body, color = Color.DarkGray, modifier = Modifier.padding(top = 12.dp))
        Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.End) {
            // Arrangement.End in a full-width row pushes both buttons to the trailing edge, which
            // follows the layout direction.
            TextButton(onClick = onDismissRequest) { Text("Cancel") }
            // Yes runs only onConfirmation, so any exit work is up to the caller.
            TextButton(onClick = onConfirmation) { Text("Yes") }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun PreviewExitScanDialog() {
    Surface {
        // Shows the exit dialog until either button hides it
        var showDialog by remember { mutableStateOf(true) }

        // After either button sets the flag to false, recomposition drops the dialog, and nothing
        // in this preview shows it again.
        if (showDialog) {
            ExitScanDialog(
                onDismissRequest = { showDialog = false },
                onConfirmation = { showDialog = false },
                title = "Exit Scan?",
                body = "Your changes will not be saved. Are you sure you wish to exit?"
            )
        }
    }
}
