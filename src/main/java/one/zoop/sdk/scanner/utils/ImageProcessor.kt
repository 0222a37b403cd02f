/*
 * Converts document corner points between normalized 0–1 coordinates and pixel coordinates, and
 * fits an image inside a bounding box while keeping its aspect ratio. Points travel either as
 * PointF or as two-element [x, y] lists of doubles, and these helpers convert between the two
 * forms.
 */
package one.zoop.sdk.scanner.utils

import android.graphics.PointF

object ImageProcessor {
    /**
     * Math.round rounds halves upward and returns a Long, which is then narrowed to Int.
     */
    fun Double.roundToInt(): Int = Math.round(this).toInt()

    fun convertAndScalePoints(
        points: List<PointF>,
        imageWidth: Double,
        imageHeight: Double
    ): List<List<Double>> = points.map {
        // A normalized point (0.5, 0.25) on a 400×800 image becomes [200.0, 200.0].
        listOf(it.x * imageWidth, it.y * imageHeight)
    }

    /**
     * Each inner list must hold at least two values, with x first and y second.
     */
    fun convertAndScalePointsToPointFArray(scaledPoints: List<List<Double>>): Array<PointF> =
        scaledPoints.map { PointF(it[0].toFloat(), it[1].toFloat()) }.toTypedArray()

    fun getRelativePoints(
        points: List<PointF>,
        imageWidth: Double,
        imageHeight: Double
    ): List<PointF> = points.map {
        // A zero width or height yields infinite or NaN coordinates.
        PointF((it.x / imageWidth).toFloat(), (it.y / imageHeight).toFloat())
    }

    fun scaleImageAccordingToAspectRatio(
        sourceImageHeight: Double,
        sourceImageWidth: Double,
        maxHeight: Double,
        maxWidth: Double
    ): List<Double> {
        val widthScalingFactor = maxWidth / sourceImageWidth
        val heightScalingFactor = maxHeight / sourceImageHeight
        // Picks the largest factor that fits both limits. For example, a source 1000 high by 500
        // wide in an 800×800 box gives 1.6 × 1000 = 1600 > 800, so the height factor 0.8 is used
        // and the result is 800 high by 400 wide.
        val scalingFactor =
            if (widthScalingFactor * sourceImageHeight > maxHeight) heightScalingFactor else widthScalingFactor

        val scaledWidth = sourceImageWidth * scalingFactor
        val scaledHeight = sourceImageHeight * scalingFactor

        val scaledWidthScalingFactor = scaledWidth / sourceImageWidth
        val scaledHeightScalingFactor = scaledHeight / sourceImageHeight


        // The order is height, width, height factor, width factor, and callers index it that way.
        return listOf(scaledHeight, scaledWidth, scaledHeightScalingFactor, scaledWidthScalingFactor)
    }
    fun pointProcessorAccordingToScale(
        points: List<List<Double>>,
        widthScaleFactor: Double,
        heightScaleFactor: Double
    ): List<List<Double>> = points.map { point ->
        listOf(
            point[0] * widthScaleFactor,
            point[1] * heightScaleFactor
        )
    }


    fun pointProcessorNormalize(
        points: List<PointF>,
        viewWidth: Double,
        viewHeight: Double,
        imageWidth: Double,
        imageHeight: Double,
    ): Array<PointF> {
        // Gives the same pixel result as convertAndScalePoints, but as a PointF array.
        return points.map {
            val imagePointX: Double = it.x * imageWidth
            val imagePointY: Double = it.y * imageHeight

            PointF(imagePointX.toFloat(), imagePointY.toFloat())
        }.toTypedArray()
    }
}
