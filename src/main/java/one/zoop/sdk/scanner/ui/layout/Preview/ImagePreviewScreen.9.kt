/*
 * Shows one scanned page's processed image in a pinch-zoomable, rotated box sized to the screen,
 * or a progress indicator until that page has an image path. The zoom level lives in a
 * caller-owned MutableState, so gestures here change the scale that the same or other composables
 * read. Alongside are helpers that decode a content URI into a Bitmap and convert between pixels
 * and dp.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.DisplayMetrics
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.rememberAsyncImagePainter
import io.sentry.Sentry
import java.io.File
import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.model.ScannedPage
import one.zoop.sdk.scanner.utils.ScannerConfigManager

/**
 * The page index must be valid for capturedImages, or the list lookup throws before anything is
 * drawn.
 */
@Composable
private fun ProcessedImageView(
    capturedImages: List<ScannedPage>,
    page: Int,
    scaleState: MutableState<Float>
) {
    val configuration = LocalConfiguration.current
    // The box height is 65% of the screen height in dp, so an 800dp-tall screen gives 520dp. The
    // width is the full screen width.
    val screenHeight = (configuration.screenHeightDp * 0.65)
    val screenWidth = with(LocalDensity.current) { configuration.screenWidthDp.dp }
    val screenHeightDp = with(LocalDensity.current) { screenHeight.toFloat().dp }
    val scannerConfig = ScannerConfigManager.getConfig()

    val context = LocalContext.current

    if (capturedImages[page].processedImagePath != null) {
        val modifier =
            Modifier
                .width(screenWidth)
                .height(screenHeightDp)
                .pointerInput(Unit) {
                    // Pinch gestures update the shared zoom level of the preview
                    detectTransformGestures(
                        panZoomLock = false,
                        onGesture = { _, _, zoom, _ ->
                            scaleState.value = scaleState.value * zoom
                        }
                    )
                }
                .background(Color(ContextCompat.getColor(LocalContext.current, R.color.cSelectedPreviewColor)))
                .clipToBounds()

        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            val imageFile = capturedImages[page].processedImagePath?.let { File(it) }
            // Coil loads the file asynchronously, and the painter updates once decoding finishes.
            val painter = rememberAsyncImagePainter(model = imageFile)
            Image(
                painter = painter,
                contentDescription = "Slider Image",
                modifier = Modifier
                    .fillMaxSize()
                    .scale(scale = scaleState.value)
                    .rotate(capturedImages[page].imageRotate),
                contentScale = ContentScale.Inside
            )
        }
    } else {
        // Uses the configured primary text color when a config and color exist, otherwise the
        // app's textColorPrimary resource.
        CircularProgressIndicator(
            color = scannerConfig?.primaryTextColor?.let { Color(it) }
                ?: Color(ContextCompat.getColor(context, R.color.textColorPrimary))
        )
    }
}

fun getBitmapFromUri(context: Context, uri: Uri): Bitmap? {
    return try {
        // Returns null when the resolver yields no stream or the data cannot be decoded. Any
        // exception is reported to Sentry and also becomes null. The stream is closed by use.
        val inputStream = context.contentResolver.openInputStream(uri)
        inputStream?.use {
            BitmapFactory.decodeStream(it)
        }
    } catch (e: Exception) {
        Sentry.captureException(e)
        e.printStackTrace()
        null
    }
}

fun convertPixelsToDp(px: Float, context: Context): Float {
    // Density is densityDpi over 160, so at 480 dpi it is 3.0 and 300px becomes 100dp.
    val density = context.resources.displayMetrics.densityDpi.toFloat() / (DisplayMetrics.DENSITY_DEFAULT)
    return px / density
}

fun convertDpToPixel(dp: Float, context: Context): Float {
    // This is the inverse of convertPixelsToDp, so 100dp at density 3.0 gives 300px.
    val density = context.resources.displayMetrics.densityDpi.toFloat() / (DisplayMetrics.DENSITY_DEFAULT)
    return dp * density
}
