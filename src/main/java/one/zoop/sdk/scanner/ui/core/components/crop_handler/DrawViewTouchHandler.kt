/*
 * Hit-tests a press against the crop shape and records what was grabbed in indexMatch for the drag
 * handler. Corners are tried first, using a 70-pixel radius, and the first corner in list order
 * within range wins. If no corner is hit, each edge gets a rectangle centred on its midpoint. A
 * hit stores the edge's two endpoint indices. A press that hits nothing leaves indexMatch with its
 * previous value.
 */
package one.zoop.sdk.scanner.ui.core.components.crop_handler

import android.graphics.PointF
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.sqrt

internal class DrawViewTouchHandler(
    private val points: SnapshotStateList<PointF>,
    private val canvasDimension: MutableState<PointF?>,
    private val indexMatch: MutableState<List<Int>?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        var isTouchAreaDetected = false
        val localPosition = PointF(offset.x, offset.y)

        // This scales a normalized point to canvas pixels and needs the canvas size to be set.
        fun getGlobalPoint(index: Int): PointF {
            return PointF(
                points[index].x * canvasDimension.value!!.x,
                points[index].y * canvasDimension.value!!.y
            )
        }

        for (i in points.indices) {
            val globalCornerPoint = getGlobalPoint(i)
            if (canvasDimension.value != null) {
                // Euclidean distance from the corner. Example: a corner at (100,100) and a touch
                // at (140,150) give sqrt(1600+2500) ≈ 64, which is within 70, so corner i is
                // selected.
                val radCircle = sqrt(
                    ((globalCornerPoint.x - localPosition.x) * (globalCornerPoint.x - localPosition.x) +
                            (globalCornerPoint.y - localPosition.y) * (globalCornerPoint.y - localPosition.y)).toDouble()
                )
                // check using radius (touch threshold in screen pixels)
                if (radCircle <= 70.0) {
                    isTouchAreaDetected = true
                    indexMatch.value = listOf(i)
                    break
                }
            }
        }
        if (!isTouchAreaDetected) {
            // The modulo wraps the last edge from the final point back to point 0.
            for (i in points.indices) {
                val startPoint: PointF = getGlobalPoint(i)
                val endPoint: PointF = getGlobalPoint((i + 1) % points.size)

                val lineCenter: PointF = PointsManipulation.midpoint(startPoint, endPoint)
                // Even-indexed edges get a tall narrow box and odd ones a wide short box, on the
                // assumption that the two orientations alternate around the shape.
                val isAlongHeight = i % 2 == 0
                // Mid-edge touch rectangle: short and long edge in screen pixels
                val width =
                    if (isAlongHeight) 75 else 195
                val height =
                    if (isAlongHeight) 195 else 75

                // width/2 and height/2 are Int divisions. Example: an edge midpoint of (100,300)
                // with width 75 and height 195 gives left 63, right 137, top 203 and bottom 397.
                val rect = Rect(
                    lineCenter.x - (width / 2),
                    lineCenter.y - (height / 2),
                    lineCenter.x + (width / 2),
                    lineCenter.y + (height / 2)
                )

                if (rect.contains(offset)) {
                    // The two-index selection drives the edge-translation branch of
                    // DrawViewDragHandler.
                    indexMatch.value = listOf(i, (i + 1) % points.size)
                    isTouchAreaDetected = true
                    break
                }
            }
        }
    }
}
