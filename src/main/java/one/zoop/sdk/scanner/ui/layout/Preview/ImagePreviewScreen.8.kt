/*
 * Shows scanned pages in a swipeable horizontal pager, with a loading spinner until at least one
 * page exists. Each page shows the crop editor when crop mode is on and corners were detected for
 * it, and the processed image otherwise. The two helpers measure the bounding width and height of
 * a set of corner points.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import android.graphics.PointF
import androidx.compose.foundation.background
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.model.ScannedPage
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

// Horizontal extent of the given points; throws NoSuchElementException when empty.
fun calculateWidth(points: Array<PointF>): Float {
    // Example: x values 10, 40 and 25 give 40 - 10 = 30, whatever the point order.
    val minX = points.minOf { it.x }
    val maxX = points.maxOf { it.x }
    return maxX - minX
}

// Vertical extent of the given points; throws NoSuchElementException when empty.
fun calculateHeight(points: Array<PointF>): Float {
    val minY = points.minOf { it.y }
    val maxY = points.maxOf { it.y }
    return maxY - minY
}

@Composable
fun ImageSliderScreen(
    capturedImages: List<ScannedPage>?,
    viewModel: CameraViewModel,
    currentCropState: Boolean,
    pagerState: PagerState,
    currentScaleState: MutableState<Float>,
    modifier: Modifier
) {
    val context = LocalContext.current
    val scannerConfig = ScannerConfigManager.getConfig()

    if (capturedImages.isNullOrEmpty()) {
        // The spinner takes the configured primary text color when a config is present, otherwise
        // the app resource color.
        CircularProgressIndicator(color = if (scannerConfig != null) Color(scannerConfig.primaryTextColor) else Color(ContextCompat.getColor(context, R.color.textColorPrimary)))
        // Returning here keeps the pager from being built with zero pages.
        return
    }
    val pageCount = capturedImages.size
    // Swiping between pages is disabled while cropping.
    val userScrollEnabled: Boolean = !currentCropState

    HorizontalPager(
        count = pageCount,
        modifier = modifier.background(Color(ContextCompat.getColor(context, R.color.cSelectedPreviewColor))),
        state = pagerState,
        userScrollEnabled = userScrollEnabled
    ) { page ->
        if (capturedImages[page].detectedCorners != null && currentCropState) {
            // Pages with no detected corners skip this branch even in crop mode.
            CropImageContainer(capturedImages[page], context, page, viewModel)
        } else {
            // Every page gets the same scale state, so a zoom level carries over when swiping.
            ProcessedImageView(capturedImages, page, currentScaleState)
        }
    }
}
