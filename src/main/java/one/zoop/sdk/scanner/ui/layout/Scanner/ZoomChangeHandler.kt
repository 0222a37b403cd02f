package one.zoop.sdk.scanner.ui.layout.Scanner

import androidx.compose.ui.geometry.Offset
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

// Forwards pinch-zoom gestures to the view model, ignoring unchanged zoom.
class ZoomChangeHandler(
    private val viewModel: CameraViewModel
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(centroid: Offset, pan: Offset, zoom: Float, rotation: Float) {
        // The zoom value is a per-gesture scale factor, so 1.0 means no change; pan and rotation
        // are ignored entirely.
        if (zoom != 1.0f) {
            viewModel.onZoomChange(zoom)
        }
    }
}
