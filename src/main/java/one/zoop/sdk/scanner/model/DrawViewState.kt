package one.zoop.sdk.scanner.model

import android.graphics.PointF

/**
 * Represents the state of the DrawView, managing the drawing points,
 * rotation angle, and scale factor.
 *
 * @property points An array of PointF objects that represent the
 * vertices of the drawn shape.
 *
 * @property rotationAngle The current rotation angle of the drawing.
 *
 * @property scaleFactor The scale factor applied to the drawing.
 */
data class DrawViewState(
    val points: Array<PointF>,
    val rotationAngle: Float,
    val scaleFactor: Float
)
