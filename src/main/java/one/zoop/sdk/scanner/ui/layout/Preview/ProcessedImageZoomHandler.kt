/*
 * Applies pinch zoom to a shared scale state, ignoring offset, translation and rotation.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Lambda to handle zooming of the processed image
class ProcessedImageZoomHandler(private val scaleState: MutableState<Float>) :
    (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(offset: Offset, translation: Offset, zoom: Float, rotation: Float) {
        scaleState.value *= zoom
        // Clamped after multiplying, so 2.5 × 1.5 = 3.75 becomes 3.
        scaleState.value = scaleState.value.coerceIn(0.5f, 3f)
    }
}
