/*
 * Shows one scanned page for cropping. The page image sits under a draggable corner overlay,
 * inside a frame shaped like the image. Until the page's image size and scale factors are known, a
 * loading spinner is shown instead. When a drag ends, the new corner points are passed to
 * updateCropPoints on a background coroutine, together with the view model, page index and page.
 * The rotation helper sizes a fixed 16:9 frame from the screen width, and scalePoints multiplies
 * point coordinates by a width and height.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import android.content.Context
import android.content.res.Configuration
import android.graphics.PointF
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.rememberAsyncImagePainter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.model.ScannedPage
import one.zoop.sdk.scanner.ui.core.components.crop_handler.DrawViewComposable
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

// Sizes to a 16:9 frame based on the screen width, with the sides swapped for sideways rotations.
fun Modifier.adjustForRotation(rotationAngle: Float,configuration: Configuration): Modifier {
    // For example, a screen width of 360 dp gives a 360 by 640 dp frame upright and 640 by 360 dp
    // when turned sideways.
    val screenWidth = configuration.screenWidthDp.dp
    return if (rotationAngle == 0f || rotationAngle == 180f) {
        width(screenWidth)
            .height(screenWidth * 16 / 9)
    } else {
        width(screenWidth * 16 / 9)
            .height(screenWidth)
    }
}

@Composable
fun CropImageContainer(
    scannedPage: ScannedPage,
    context: Context,
    page: Int,
    viewModel: CameraViewModel
) {
    val scannerStyleConfig = ScannerConfigManager.config
    // All four size fields must be present before anything is drawn; if any is null, only the
    // spinner shows.
    if (scannedPage.imageWidth != null && scannedPage.imageHeight != null && scannedPage.scaleFactorWidth != null && scannedPage.scaleFactorHeight != null){
        val configuration = LocalConfiguration.current
        // The frame takes 65% of the screen height, and aspectRatio then sets its width from the
        // image's width to height ratio.
        val screenHeight = (configuration.screenHeightDp * 0.65).dp

        val imageWidth = scannedPage.imageWidth!!
        val imageHeight = scannedPage.imageHeight!!

        val containerModifier = Modifier
            .height(screenHeight)
            .aspectRatio(imageWidth.toFloat() / imageHeight.toFloat())
            .background(Color(ContextCompat.getColor(context, R.color.cSelectedPreviewColor)))
        Box(
            modifier = containerModifier,
            contentAlignment = Alignment.Center
        ) {
            // The state is remembered without a key, so it keeps the first corners across
            // recompositions. Corrected corners are preferred; if both corner lists are null, the
            // non-null assertion throws.
            val pointsState by remember { mutableStateOf(scannedPage.correctedCorners ?: scannedPage.detectedCorners!!) }
            // The angle is reduced modulo 360, so 450 becomes 90, before the frame size is
            // computed. The rotate modifiers below still use the raw angle.
            val rotation = scannedPage.imageRotate % 360
            val adjustedDimensions = adjustForRotation2(rotation,imageWidth.toFloat(), imageHeight.toFloat(), configuration)

            Image(
                painter = rememberAsyncImagePainter(scannedPage.rawImagePath),
                contentDescription = "Slider Image",
                modifier = Modifier
                    .height(adjustedDimensions[1].dp)
                    .width(adjustedDimensions[0].dp)
                    .rotate(scannedPage.imageRotate),
                contentScale = ContentScale.Fit
            )
            // The overlay gets the same width, height and rotation as the image, so its handles
            // line up with the picture beneath it.
            DrawViewComposable(
                modifier = Modifier
                    .height(adjustedDimensions[1].dp)
                    .width(adjustedDimensions[0].dp)
                    .rotate(scannedPage.imageRotate),
                points = pointsState,
                onDragEnd = { sortedPoints,updatedPoints ->
                    CoroutineScope(Dispatchers.Default).launch {
                        // This runs on Dispatchers.Default in a new scope that is not tied to the
                        // composition, so it is not cancelled when this view leaves the screen.
                        updateCropPoints(
                            viewModel = viewModel,
                            context = context,
                            scannedPage = scannedPage,
                            updatedPoints = updatedPoints,
                            sortedPoints = sortedPoints,
                            page = page
                        )
                    }
                },
                scannedPage = scannedPage,
                primaryColor = Color(ContextCompat.getColor(context, R.color.colorPrimary))
            )
        }
    }else{
        // The spinner uses the configured primary text color when a config is set, and otherwise
        // the textColorPrimary resource.
        CircularProgressIndicator(
            color = scannerStyleConfig?.let { Color(it.primaryTextColor) } ?: Color(ContextCompat.getColor(
                context, R.color.textColorPrimary
            ))
        )
    }


}

private fun scalePoints(
    points: List<PointF>,
    width: Float,
    height: Float
): List<PointF> {
    // Each point gets a new PointF, and the input list is left unchanged. For example, (0.5, 0.25)
    // with a width of 800 and a height of 600 becomes (400, 150).
    return points.map { point ->
        PointF(
            point.x * width,
            point.y * height
        )
    }
}
