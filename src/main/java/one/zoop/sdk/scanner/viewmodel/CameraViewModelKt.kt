/*
 * Warps a document photo to a new viewpoint and saves the result as a JPEG. perspectiveTransform
 * turns four source points and four destination points into one Matrix. It draws the given bitmap,
 * or one loaded from rawImageUri when none is given, through that matrix onto a blank canvas of
 * the same size. It then writes the canvas to outputPath and returns that path, or null when no
 * bitmap could be had or the write fails. The file also holds an ImageProxy extension that reads
 * the raw bytes of the first image plane.
 */
@file:JvmName("CameraViewModelKt")

package one.zoop.sdk.scanner.viewmodel

import android.content.ContentValues.TAG
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.net.Uri
import android.util.Log

import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageProxy

import io.sentry.Sentry

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

import one.zoop.sdk.scanner.ui.layout.Preview.getBitmapFromUri

fun perspectiveTransform(
    rawImageUri: Uri,
    bitmap: Bitmap?,
    srcPoints: Array<PointF>,
    dstPoints: Array<PointF>,
    outputPath: String,
    context: Context
): String? {
    // Check if there are exactly 4 points for each
    if (srcPoints.size != 4 || dstPoints.size != 4) {
        // This check throws instead of returning null, so callers must handle the exception
        // themselves.
        throw IllegalArgumentException("srcPoints and dstPoints must have exactly 4 points")
    }

    // Create the Matrix for perspective transformation
    val matrix = Matrix()
    // Points are packed as x,y pairs in index order, so srcPoints[i] is mapped onto dstPoints[i];
    // mismatched corner orders flip or twist the output.
    val src = floatArrayOf(
        srcPoints[0].x, srcPoints[0].y,
        srcPoints[1].x, srcPoints[1].y,
        srcPoints[2].x, srcPoints[2].y,
        srcPoints[3].x, srcPoints[3].y
    )
    val dst = floatArrayOf(
        dstPoints[0].x, dstPoints[0].y,
        dstPoints[1].x, dstPoints[1].y,
        dstPoints[2].x, dstPoints[2].y,
        dstPoints[3].x, dstPoints[3].y
    )
    // A count of 4 asks for a full perspective (homography) mapping rather than an affine or
    // scale-only one.
    matrix.setPolyToPoly(src, 0, dst, 0, 4)

    // Apply the transformation on an offscreen canvas
    val finalBitmapToProcess = bitmap
        ?: getBitmapFromUri(context, rawImageUri)
    return if (finalBitmapToProcess != null) {
        // The output keeps the source width and height, so content mapped outside those bounds is
        // clipped and uncovered areas stay transparent.
        val transformedBitmap =
            Bitmap.createBitmap(finalBitmapToProcess.width, finalBitmapToProcess.height, Bitmap.Config.ARGB_8888)

        // Bitmap filtering smooths the resampling that the warp causes.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }
        val canvas = Canvas(transformedBitmap)
        canvas.drawBitmap(finalBitmapToProcess, matrix, paint)

        // Save the transformed image
        return try {
            val file = File(outputPath)
            // use closes the stream even when compress or flush throws.
            FileOutputStream(file).use { fos ->
                transformedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
            outputPath
        } catch (e: IOException) {
            // Only IOException is caught here; other exceptions reach the caller.
            Sentry.captureException(e)
            Log.e(TAG, "Error saving transformed image: ${e.message}")
            null
        }
    } else null
}

@OptIn(ExperimentalGetImage::class)
fun ImageProxy.toBitmap(): Bitmap? {
    // Returns null when the proxy carries no underlying media image.
    val image = this.image ?: return null
    val buffer: ByteBuffer = image.planes[0].buffer
    val data = ByteArray(buffer.remaining())
    buffer.get(data)
    return null
}
