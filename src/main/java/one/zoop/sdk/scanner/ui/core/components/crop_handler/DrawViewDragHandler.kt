/*
 * Turns drag events into moves of crop points that are stored normalized to the canvas size, so
 * 0..1 spans its width and height. The selection in indexMatch picks the mode. One index moves a
 * single corner. Two indices move a whole edge. Each event scales the points up to canvas pixels
 * and builds candidate positions. Both PointsManipulation.checkPosition and
 * PointsManipulation.isValidMove must accept them. Only then are they divided back down and
 * written into the observable list.
 */
package one.zoop.sdk.scanner.ui.core.components.crop_handler

import android.graphics.PointF
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.math.abs

/**
 * When indexMatch is null or holds any count other than one or two, each event is ignored.
 * DrawViewTouchHandler is the code shown that fills indexMatch.
 */
internal class DrawViewDragHandler(
    private val points: SnapshotStateList<PointF>,
    private val canvasDimension: MutableState<PointF?>,
    private val indexMatch: MutableState<List<Int>?>
) : (PointerInputChange, Offset) -> Unit {

    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        val indices = indexMatch.value
        // An edge drag shifts both endpoints by the same vector so the edge's midpoint follows the
        // finger. Example: ends (100,100) and (300,100) give midpoint (200,100). A touch at
        // (210,130) gives offset (10,30), so the new ends are (110,130) and (310,130).
        if (indices != null && indices.size == 2) {
            // This throws IllegalArgumentException if the canvas size has not been recorded while
            // a selection exists.
            val canvasDimensionVal = requireNotNull(canvasDimension.value)
            val startPoint = PointF(
                points[indices[0]].x * canvasDimensionVal.x,
                points[indices[0]].y * canvasDimensionVal.y
            )
            val endPoint = PointF(
                points[indices[1]].x * canvasDimensionVal.x,
                points[indices[1]].y * canvasDimensionVal.y
            )

            val touchPoint = change.position

            val midPoint =
                PointsManipulation.midpoint(startPoint, endPoint)
            val offsetVector = PointF(touchPoint.x - midPoint.x, touchPoint.y - midPoint.y)
            val newPoint1 =
                PointF(startPoint.x + offsetVector.x, startPoint.y + offsetVector.y)

            val newPoint2 = PointF(endPoint.x + offsetVector.x, endPoint.y + offsetVector.y)

            // If either endpoint is rejected, the whole step is dropped, so an edge never moves
            // only one of its ends. The canvas size is truncated to Int for this check.
            if (!PointsManipulation.checkPosition(
                    newPoint1,
                    canvasDimensionVal.x.toInt(),
                    canvasDimensionVal.y.toInt()
                ) || !PointsManipulation.checkPosition(
                    newPoint2,
                    canvasDimensionVal.x.toInt(),
                    canvasDimensionVal.y.toInt()
                )
            ) {
                return
            }

            // isValidMove works in pixel space, so every corner is scaled by the same canvas size
            // before the candidate is compared.
            val scaledPoints = points.map { point ->
                PointF(point.x * canvasDimensionVal.x, point.y * canvasDimensionVal.y)
            }.toTypedArray()

            val limitsPt1 = PointsManipulation.isValidMove(
                indices[0],
                scaledPoints,
                newPoint1
            )
            val limitsPt2 = PointsManipulation.isValidMove(
                indices[1],
                scaledPoints,
                newPoint2
            )

            // Both endpoints must pass before either is written. Dividing by the canvas size
            // restores normalized form.
            if (limitsPt1 && limitsPt2) {
                points[indices[0]] =
                    PointF(newPoint1.x / canvasDimensionVal.x, newPoint1.y / canvasDimensionVal.y)
                points[indices[1]] =
                    PointF(newPoint2.x / canvasDimensionVal.x, newPoint2.y / canvasDimensionVal.y)
            }
        } else if (indices?.size == 1) {
            // A single corner is placed at the absolute pointer position, not offset by a delta.
            val canvasDimensionVal = requireNotNull(canvasDimension.value)
            val position = change.position
            val pointToUpdate = PointF(position.x, position.y)
            if (!PointsManipulation.checkPosition(
                    pointToUpdate,
                    canvasDimensionVal.x.toInt(),
                    canvasDimensionVal.y.toInt()
                )
            ) {
                return
            }

            val scaledPoints = points.map { point ->
                PointF(point.x * canvasDimensionVal.x, point.y * canvasDimensionVal.y)
            }.toTypedArray()

            val limits = PointsManipulation.isValidMove(
                indices[0],
                scaledPoints,
                PointF(position.x, position.y)
            )

            // Example: position (540,960) on a 1080x1920 canvas gives (0.5,0.5).
            val reversePosition = PointF(
                abs(position.x / canvasDimensionVal.x),
                abs(position.y / canvasDimensionVal.y)
            )

            if (limits) {
                // Writing into the SnapshotStateList notifies Compose readers, so the overlay
                // redraws.
                points[indices[0]] = reversePosition
            }
        }
    }
}
