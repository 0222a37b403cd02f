/*
 * Draws an editable crop outline over a page preview. The corner points are kept as fractions of
 * the canvas size and scaled to pixels on every draw. Each edge joins a point to the next one, and
 * the last point joins back to the first. Each edge gets a rotated handle at its middle, and each
 * corner gets a filled circle. Drag start, drag and drag end are passed to separate handlers,
 * which share the point list, the canvas size and the matched indices as Compose state.
 */
package one.zoop.sdk.scanner.ui.core.components.crop_handler

import android.graphics.PointF
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.tooling.preview.Preview
import one.zoop.sdk.scanner.model.ScannedPage
import one.zoop.sdk.scanner.ui.core.theme.primaryColor
import kotlin.math.PI
import kotlin.math.atan2

/**
 * Renders the crop outline from pointsState and reports changes through onPointsUpdated when a
 * drag ends.
 */
@Composable
fun DrawViewComposable(
    modifier: Modifier = Modifier,
    pointsState: List<PointF> = listOf(),
    onPointsUpdated: (Array<PointF>, Array<PointF>) -> Unit,
    scannedPage: ScannedPage,
    accentColor: Color
) {
    // Stays null until a drag handler stores which point indices the touch matched.
    val indexMatch = remember { mutableStateOf<List<Int>?>(null) }
    // The points are copied into observable state once, so a new pointsState on recomposition does
    // not reset them; edits from the drag handlers redraw the canvas.
    val points = remember { mutableStateListOf(*pointsState.toTypedArray()) }
    // Stays null until the first draw, which stores the canvas pixel size so the handlers can
    // convert touches to fractions.
    val canvasDimension = remember { mutableStateOf<PointF?>(null) }

    // Only the color and strokeWidth of these paints are read, when passing them to the draw
    // calls.
    val linePaint = Paint().apply {
        color = accentColor
        strokeWidth = 8f
    }

    val anchorPaint = Paint().apply {
        color = accentColor
        style = PaintingStyle.Fill
    }

    val handlePaintOutside = Paint().apply {
        color = accentColor
        style = PaintingStyle.Fill
        strokeWidth = 30f
    }

    val handlePaintInside = Paint().apply {
        color = Color.White
        style = PaintingStyle.Fill
        strokeWidth = 10f
    }

    Box(
        // Keyed on the page and callback, so a drag always ends through the current ones
        modifier = modifier.pointerInput(scannedPage, onPointsUpdated) {
            // The gesture handlers read the matched indices through the state so they always see the latest value
            detectDragGestures(
                onDragStart = DrawViewTouchHandler(points, canvasDimension, indexMatch),
                onDragEnd = DrawViewFinishHandler(
                    points, canvasDimension, scannedPage, onPointsUpdated, indexMatch
                ),
                onDrag = DrawViewDragHandler(points, canvasDimension, indexMatch)
            )
        },
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ){
        // The canvas fills the Box, so touch offsets from the Box's gestures match the canvas
        // pixels the points are scaled to.
        Canvas(modifier = Modifier.matchParentSize(),
            onDraw = {
                val canvasHeight = size.height
                val canvasWidth = size.width
                canvasDimension.value = PointF(canvasWidth, canvasHeight)

                val length = points.size

                for (index in 0 until length) {
                    // A fraction becomes pixels here; x 0.1 on a 1000-pixel-wide canvas gives 100.
                    val startPoint = PointF(
                        points[index].x * canvasWidth,
                        points[index].y * canvasHeight
                    )

                    // The modulo wraps the last index to 0, which closes the shape; an empty list
                    // never enters the loop.
                    val endPoint = PointF(
                        points[(index + 1) % points.size].x * canvasWidth,
                        points[(index + 1) % points.size].y * canvasHeight
                    )

                    drawLine(
                        color = linePaint.color,
                        start = Offset(startPoint.x, startPoint.y),
                        end = Offset(endPoint.x, endPoint.y),
                        strokeWidth = linePaint.strokeWidth
                    )

                    drawIntoCanvas {
                        // The handle is centred on the middle of the edge.
                        val lineCenter = PointsManipulation.midpoint(startPoint, endPoint)

                        // Even edges start with a tall 25 by 65 handle and odd edges with a wide
                        // 65 by 25 one, before rotation.
                        val lineDirection = index % 2 == 0

                        // Saving here, with the restore below, keeps each edge's rotation off the
                        // later edges and the corner circles.
                        it.save()
                        // The arguments are the x difference then the y difference. For edge 0
                        // from (100,100) to (900,100) this gives atan2(-800, 0), which is -π/2.
                        val angleRadian = atan2(
                            (points[index].x * canvasWidth) - (points[(index + 1) % points.size].x * canvasWidth),
                            (points[index].y * canvasHeight) - (points[(index + 1) % points.size].y * canvasHeight)
                        )
                        // Continuing that example, π minus -π/2 gives 3π/2, or 270 degrees, which
                        // turns the tall handle along the flat edge. For edge 1 from (900,100) to
                        // (900,900), π/2 minus π gives -90 degrees, which turns the wide handle
                        // upright.
                        val adjAngle = (if (index % 2 == 0) Math.PI else PI / 2) - angleRadian
                        val angleInDegree = (180.0 / Math.PI * adjAngle).toFloat()

                        // Rotate the edge handle around the middle of its edge so it lines up with the edge
                        it.translate(lineCenter.x, lineCenter.y)
                        it.rotate(angleInDegree)
                        it.translate(-lineCenter.x, -lineCenter.y)
                        // Draws the accent block centred on the midpoint.
                        drawRect(
                            color = handlePaintOutside.color,
                            topLeft = Offset(
                                lineCenter.x - if (lineDirection) 12.5f else 32.5f,
                                lineCenter.y - if (lineDirection) 32.5f else 12.5f
                            ),
                            size = Size(
                                if (lineDirection) 25f else 65f,
                                if (lineDirection) 65f else 25f,
                            )
                        )
                        // Draws a white block 5 pixels smaller on each axis, which leaves a
                        // 2.5-pixel accent border around it.
                        drawRect(
                            color = handlePaintInside.color,
                            topLeft = Offset(
                                lineCenter.x - if (lineDirection) 10f else 30f,
                                lineCenter.y - if (lineDirection) 30f else 10f
                            ),
                            size = Size(
                                if (lineDirection) 20f else 60f,
                                if (lineDirection) 60f else 20f,
                            )
                        )
                        it.restore()
                    }
                }

                for (index in 0 until length) {
                    val point = PointF(
                        points[index].x * canvasWidth,
                        points[index].y * canvasHeight
                    )

                    drawCircle(
                        color = anchorPaint.color,
                        radius = DrawViewConst.BLUE_CIRCLE_RADIUS,
                        center = Offset(point.x, point.y)
                    )
                }
            }
        )
    }
}

/**
 * Shows a square inset by a tenth of the canvas on each side.
 */
@Preview(showBackground = true)
@Composable
fun PreviewDrawViewComposable() {
    val mockPoints = listOf(
        PointF(0.1f, 0.1f),
        PointF(0.9f, 0.1f),
        PointF(0.9f, 0.9f),
        PointF(0.1f, 0.9f)
    )
    val mockScannedPage = ScannedPage(
        Uri.parse("mock/path"),
        "mock/processed/path",
        emptyList(),
        emptyList(),
        null,
        1000.0,
        1000.0,
        1.0,
        1.0,
        1.0,
        1.0,
        0f
    )
    // The callback does nothing, so a drag in the preview changes only the local point state.
    DrawViewComposable(
        modifier = Modifier.fillMaxSize().background(Color.White),
        pointsState = mockPoints,
        onPointsUpdated = { _, _ -> },
        scannedPage = mockScannedPage,
        accentColor = primaryColor
    )
}
