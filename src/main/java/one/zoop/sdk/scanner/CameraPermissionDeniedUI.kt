/*
 * Shows a centred message with two actions for when the camera cannot be used. The filled button
 * calls onRequestPermission and the text button under it calls onOpenSettings. The composable
 * keeps no state of its own, so what each button does depends only on the callbacks the caller
 * passes in.
 */
package one.zoop.sdk.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Shown when the camera permission is denied: ask again, or open the app's settings.
@Composable
fun CameraPermissionDeniedUI(onRequestPermission: () -> Unit, onOpenSettings: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("The scanner needs the camera to scan documents.", textAlign = TextAlign.Center)
        Button(onClick = onRequestPermission, modifier = Modifier.padding(top = 16.dp)) { Text("Allow camera") }
        TextButton(onClick = onOpenSettings) { Text("Open settings") }
    }
}
