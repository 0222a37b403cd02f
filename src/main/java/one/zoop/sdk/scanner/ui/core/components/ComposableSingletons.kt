package one.zoop.sdk.scanner.ui.core.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

internal object ComposableSingletons {
    object ExitDialog {
        // Shows the exit dialog until either button hides it
        @JvmField
        val lambda1: @Composable () -> Unit = {
            var showDialog by remember { mutableStateOf(true) }

            if (showDialog) {
                // Both dismiss and confirm only hide the dialog; neither callback leaves the scan.
                ExitScanDialog(
                    onDismissRequest = { showDialog = false },
                    onConfirmation = { showDialog = false },
                    title = "Exit Scan?",
                    body = "Your changes will not be saved. Are you sure you wish to exit?"
                )
            }
        }
    }
}
