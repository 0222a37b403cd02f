/*
 * Scales a shared state by each gesture's zoom factor; the other gesture values go unused.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Lambda to handle zooming of the rotatable image
class RotatableImageZoomHandler(private val scaleState: MutableState<Float>) :
    (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(offset: Offset, translation: Offset, zoom: Float, rotation: Float) {
        scaleState.value *= zoom
        // Keeps scale within 0.5 to 3, so 0.6 × 0.5 = 0.3 becomes 0.5.
        scaleState.value = scaleState.value.coerceIn(0.5f, 3f)
    }
}
