/*
 * Draws a circular magnifier lens and builds the zoomed bitmap it shows. The caller first passes a
 * touch point to getMagnifiedBitmap, which crops a square around that point, clamped to the image
 * edges, and doubles its size. The result then goes to MagnifyingGlassView, which fits it into a
 * 100dp circle with a white crosshair. The private helpers only read or replace Compose state
 * values.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import one.zoop.sdk.scanner.model.ScannedPage

@Composable
fun MagnifyingGlassView(bitmap: Bitmap, modifier: Modifier = Modifier) {
    // Display the magnifying glass (100dp) over the magnified bitmap
    Box(
        modifier = modifier.size(100.dp), // Set the size of the magnifying glass
        contentAlignment = Alignment.TopStart
    ) {
        // The bitmap fills the 100dp box, so a 400px crop is drawn scaled down.
        // RoundedCornerShape(50) means 50 percent corners, which turns the square box into a
        // circle.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .border(2.dp, Color.White, RoundedCornerShape(50)) // Add white border for circular magnifying glass
                .clip(RoundedCornerShape(50)) // Circular shape for the lens
        )
        // Optional: Add a small cross hair to center of magnifying glass
        val crossHairSize = 2.dp
        // This is the horizontal arm: a 2dp-tall line centred in the lens.
        Divider(
            modifier = Modifier
                .align(Alignment.Center)
                .height(crossHairSize),  // Horizontal line of the cross hair
            color = Color.White
        )
        // This is the vertical arm: fillMaxHeight with a fixed 2dp width spans the lens top to
        // bottom.
        Divider(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxHeight()
                .width(crossHairSize),  // Vertical line of the cross hair
            color = Color.White
        )
    }


}

/**
 * For example, centre (50, 300) on a 400x500 bitmap gives (-50, 200, 150, 400), clamped to (0,
 * 200, 150, 400). That crops 150x200 and scales it to 300x400, so near an edge the crop shrinks
 * and is no longer centred on the point.
 */
fun getMagnifiedBitmap(centerX: Float, centerY: Float, originalBitmap: Bitmap, ): Bitmap {
    // The radius is in bitmap pixels, so an unclamped crop is 200x200 and scales to 400x400.
    val magnificationFactor = 2.0f
    val magnificationRadius = 100

    // Calculate the region to be magnified
    val left = (centerX - magnificationRadius).toInt()
    val top = (centerY - magnificationRadius).toInt()
    val right = (centerX + magnificationRadius).toInt()
    val bottom = (centerY + magnificationRadius).toInt()

    // Ensure we don't go out of bounds
    val clampedLeft = if (left < 0) 0 else left
    val clampedTop = if (top < 0) 0 else top
    val clampedRight = if (right > originalBitmap.width) originalBitmap.width else right
    val clampedBottom = if (bottom > originalBitmap.height) originalBitmap.height else bottom

    val sourceRect = Rect(clampedLeft, clampedTop, clampedRight, clampedBottom)
    val magnifiedPortion = Bitmap.createBitmap(
        originalBitmap,
        sourceRect.left,
        sourceRect.top,
        sourceRect.width(),
        sourceRect.height()
    )

    // Passing true turns on bilinear filtering when scaling.
    return Bitmap.createScaledBitmap(
        magnifiedPortion,
        (magnifiedPortion.width * magnificationFactor).toInt(),
        (magnifiedPortion.height * magnificationFactor).toInt(),
        true
    )
}

private fun getPointsStateValue(pointsState: MutableState<List<PointF>>): List<PointF> = pointsState.value

private fun setPointsStateValue(pointsState: MutableState<List<PointF>>, value: List<PointF>) {
    // Assigning a new list replaces the whole value, which notifies composables that read this
    // state.
    pointsState.value = value
}

private fun getScannedPagesValue(scannedPages: State<List<ScannedPage>>): List<ScannedPage> = scannedPages.value
