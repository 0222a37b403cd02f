/*
 * Displays one scanned page's processed image in a box sized to the screen's aspect ratio, with
 * pinch zoom and the page's stored rotation. The zoom factor lives in a MutableState that callers
 * may supply, so they can share it or reset it. The gesture handler writes that state, and the
 * image reads it when it recomposes.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import coil.compose.rememberAsyncImagePainter
import java.io.File
import one.zoop.sdk.scanner.model.ScannedPage

// Shows the processed image of the given page, rotated by its stored angle and
// scaled by pinch gestures.
@Composable
fun RotatableScalableImage(
    capturedImages: List<ScannedPage>,
    page: Int,
    screenWidthDouble: Double,
    screenHeightDouble: Double,
    scaleState: MutableState<Float> = remember { mutableStateOf(1.0f) }
) {
    // The ratio is divided as Doubles, then narrowed, so a 1080 by 1920 screen gives 0.5625.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio((screenWidthDouble / screenHeightDouble).toFloat())
            .pointerInput(Unit) {
                // Only zoom is used; pan, rotation and centroid are ignored. Scale never drops
                // below 1, so 1.0 times 0.8 stays at 1.
                detectTransformGestures(
                    onGesture = { _, _, zoom, _ ->
                        scaleState.value = maxOf(1f, scaleState.value * zoom)
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // page must be a valid index into capturedImages; ContentScale.Inside only ever shrinks
        // the image to fit the box.
        Image(
            painter = rememberAsyncImagePainter(
                model = capturedImages[page].processedImagePath?.let { File(it) }
            ),
            contentDescription = "Slider Image",
            modifier = Modifier
                .fillMaxSize()
                .scale(scaleState.value)
                .rotate(capturedImages[page].imageRotate),
            contentScale = ContentScale.Inside
        )
    }
}
