package one.zoop.sdk.scanner.ui.layout.Scanner

import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Observer

// Marks the preview as ready once the camera stream is running.
class StreamStateObserver(
    private val isStreamReady: MutableState<Boolean>
) : Observer<PreviewView.StreamState> {
    /**
     * Any state other than STREAMING, including IDLE after the stream stops, resets readiness to
     * false rather than leaving it set.
     */
    override fun onChanged(streamState: PreviewView.StreamState) {
        isStreamReady.value = streamState == PreviewView.StreamState.STREAMING
    }
}
