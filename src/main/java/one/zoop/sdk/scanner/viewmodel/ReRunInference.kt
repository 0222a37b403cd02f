package one.zoop.sdk.scanner.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.net.Uri
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspending function that determines document corners and crops the image
 *
 * This function does the following:
 * 1. Uses the provided auto-capture corners, or runs TFLite model inference on the rotated bitmap
 * 2. Falls back to default corners when the corners are missing or outside the image bounds
 * 3. Scales the normalized corners to bitmap pixel coordinates
 * 4. Initiates the cropping operation, which returns the transformed image path
 * 5. Notifies the listener with the corners and the transformed path on the main thread
 */
internal suspend fun CameraViewModel.reRunInference(
    rotatedBitmap: Bitmap,
    autoCaptureCorners: Array<PointF>?,
    uri: Uri,
    context: Context,
    onCornersDetected: (List<PointF>, String) -> Unit
) {
    // Get bitmap dimensions for calculations
    val bitmapWidth = rotatedBitmap.width
    // With a 1000x800 bitmap the margin gives corners at x 0.1 or 0.9 and y 0.125 or 0.875; a side
    // of 200 pixels or less makes the default box empty or inverted.
    val bitmapHeight = rotatedBitmap.height
    // Default corners are inset 100 pixels from each edge, normalized to the bitmap size
    val margin = 100
    val defaultCorners = arrayOf(
        PointF(margin.toFloat() / bitmapWidth, margin.toFloat() / bitmapHeight),
        PointF(margin.toFloat() / bitmapWidth, (bitmapHeight - margin).toFloat() / bitmapHeight),
        PointF((bitmapWidth - margin).toFloat() / bitmapWidth, (bitmapHeight - margin).toFloat() / bitmapHeight),
        PointF((bitmapWidth - margin).toFloat() / bitmapWidth, margin.toFloat() / bitmapHeight)
    )

    // Auto-capture corners take priority, so the model never runs for them; they are only
    // range-checked.
    val initialCorners = if (autoCaptureCorners != null) {
        // Any single coordinate outside 0..1 rejects all four corners rather than clamping them.
        val isOutOfBounds = autoCaptureCorners.any { it.x < 0f || it.x > 1f || it.y < 0f || it.y > 1f }
        if (isOutOfBounds) {
            Log.d("CornerDetection", "Provided corners outside image bounds, using defaults")
            defaultCorners
        } else autoCaptureCorners
    } else {
        val inferenceCorners = tfliteHelper.runInference(rotatedBitmap, 0)
        val cornerPoints = inferenceCorners["corner_points"] as Array<PointF>?

        val chosenCorners = if (cornerPoints != null && cornerPoints.isNotEmpty()) {
            val out = cornerPoints.any { it.x < 0f || it.x > 1f || it.y < 0f || it.y > 1f }
            if (out) {
                Log.d("CornerDetection", "Detected corners outside image bounds, using defaults")
                defaultCorners
            } else cornerPoints
        } else defaultCorners

        // This cast throws if the result lacks a Float under "conf_score", even when the corners
        // fell back to defaults.
        val confScore = inferenceCorners["conf_score"] as Float
        Log.d("CornerDetection", "Confidence score: $confScore")

        chosenCorners
    }

    // Scale normalized corners to bitmap pixel coordinates, in the order expected by the crop
    val cornerPoint1 = PointF(initialCorners[0].x * bitmapWidth, initialCorners[0].y * bitmapHeight)
    // Indices 0, 3, 2, 1 reverse the order of the last three corners; the listener still receives
    // initialCorners in their own order.
    val cornerPoint2 = PointF(initialCorners[3].x * bitmapWidth, initialCorners[3].y * bitmapHeight)
    val cornerPoint3 = PointF(initialCorners[2].x * bitmapWidth, initialCorners[2].y * bitmapHeight)
    val cornerPoint4 = PointF(initialCorners[1].x * bitmapWidth, initialCorners[1].y * bitmapHeight)

    // The crop only sees pixel coordinates; the normalized values are kept for the callback.
    val bitMapPoints = arrayOf(cornerPoint1, cornerPoint2, cornerPoint3, cornerPoint4)
    
    // Crop the image and get the path of the transformed result
    val croppedUri = initiateCrop(uri, bitmapHeight.toDouble(), bitmapWidth.toDouble(), bitMapPoints, context)

    // Once the cropping is complete, call the completion handler on the main thread
    withContext(Dispatchers.Main) {
        // Switching to Main lets the listener update UI state even though the crop ran on the
        // caller's dispatcher.
        onCornersDetected(
            initialCorners.toList(),
            croppedUri
        )
    }
}
