/*
 * Runs when a drag ends. It clears the selection, then maps the normalized crop points into image
 * coordinates with ImageProcessor.pointProcessorNormalize, using both the canvas size and the
 * page's image size. It reports that array and a reordered copy through onPointsUpdated. The
 * canvas size, imageWidth and imageHeight must all be non-null here, or the !! operators throw.
 */
package one.zoop.sdk.scanner.ui.core.components.crop_handler

import android.graphics.PointF
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import one.zoop.sdk.scanner.model.ScannedPage
import one.zoop.sdk.scanner.utils.ImageProcessor

internal class DrawViewFinishHandler(
    private val points: SnapshotStateList<PointF>,
    private val canvasDimension: MutableState<PointF?>,
    private val scannedPage: ScannedPage,
    private val onPointsUpdated: (
        Array<PointF>,
        Array<PointF>
    ) -> Unit,
    private val indexMatch: MutableState<List<Int>?>
) : () -> Unit {
    override fun invoke() {
        // Clearing the selection first makes later drag events do nothing until a new touch
        // selects a corner or an edge.
        indexMatch.value = null

        // toList copies the state list, so the conversion works on a fixed set of points.
        val currentPoints = points.toList()
        scannedPage.let {
            val originalPoints = ImageProcessor.pointProcessorNormalize(
                currentPoints,
                canvasDimension.value!!.x.toDouble(),
                canvasDimension.value!!.y.toDouble(),
                it.imageWidth!!,
                it.imageHeight!!
            )

            // The copy keeps indices 0 and 2 and swaps 1 and 3, which gives the order [0,3,2,1]
            // and reverses the winding. It needs at least four converted points.
            val tfliteModelCorner1 = PointF(originalPoints[0].x, originalPoints[0].y)
            val tfliteModelCorner2 = PointF(originalPoints[3].x, originalPoints[3].y)
            val tfliteModelCorner3 = PointF(originalPoints[2].x, originalPoints[2].y)
            val tfliteModelCorner4 = PointF(originalPoints[1].x, originalPoints[1].y)

            val reversedPoints = arrayOf(
                tfliteModelCorner1,
                tfliteModelCorner2,
                tfliteModelCorner3,
                tfliteModelCorner4
            )

            // Invoke the onPointsUpdated lambda with the collected points
            onPointsUpdated(originalPoints, reversedPoints)
        }

    }
}
