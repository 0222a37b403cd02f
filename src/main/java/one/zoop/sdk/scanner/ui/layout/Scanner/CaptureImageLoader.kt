/*
 * Reads an image from a content URI, turns it upright from its EXIF orientation, and publishes the
 * bitmap, its aspect ratio and a size fitted to the screen through Compose state. loadCaptureImage
 * opens the URI three times: once to read EXIF, once for a bounds-only decode, and once for the
 * full decode, which goes through rotateBitmapIfNeeded. Any exception is logged and not rethrown.
 */
package one.zoop.sdk.scanner.ui.layout.Scanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun loadCaptureImage(
    context: Context,
    uri: Uri,
    imageAspectRatio: MutableState<Float>,
    screenWidth: Float,
    screenHeight: Float,
    initialSize: MutableState<Size>,
    imageBitmap: MutableState<ImageBitmap?>,
) {
    try {
        val inputStream = context.contentResolver.openInputStream(uri)
        // A null stream falls back to ORIENTATION_NORMAL, and a missing tag gives
        // ORIENTATION_UNDEFINED; neither one rotates the bitmap.
        val orientation =
            inputStream?.use {
                ExifInterface(
                    it,
                ).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            } ?: ExifInterface.ORIENTATION_NORMAL

        context.contentResolver.openInputStream(uri)?.use {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeStream(it, null, opts)
            it.close()

            context.contentResolver.openInputStream(uri)?.use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream)
                bitmap?.let { bmp ->
                    val rotatedBitmap = rotateBitmapIfNeeded(bmp, orientation)
                    // The ratio is taken after rotation, so a 4000x3000 photo tagged ROTATE_90
                    // becomes 3000x4000, giving a ratio of 0.75.
                    val aspectRatio = rotatedBitmap.width.toFloat() / rotatedBitmap.height.toFloat()
                    imageAspectRatio.value = aspectRatio

                    val screenAspectRatio = screenWidth / screenHeight
                    // Fits the image inside the screen. On a 1080x2400 screen the screen ratio is
                    // 0.45, and an image ratio of 0.75 is larger, so the image is width-bound at
                    // 1080x1440; a ratio below 0.45 would be height-bound instead.
                    initialSize.value =
                        if (aspectRatio > screenAspectRatio) {
                            Size(screenWidth, screenWidth / aspectRatio)
                        } else {
                            Size(screenHeight * aspectRatio, screenHeight)
                        }

                    // The bitmap is published last, after its ratio and size are already set.
                    imageBitmap.value = rotatedBitmap.asImageBitmap()
                }
            }
        }
    } catch (e: Exception) {
        Log.e("CaptureAnimation", "Error loading image", e)
    }
}

// Turns the bitmap upright by its EXIF orientation; other orientations return it unchanged.
internal fun rotateBitmapIfNeeded(bitmap: Bitmap, orientation: Int): Bitmap {
    // Only the three rotation tags map to an angle; every other value, flips included, returns the
    // input bitmap as is.
    val degrees = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return bitmap
    }
    val matrix = Matrix().apply { postRotate(degrees) }
    // A new bitmap is built with filtering on; for 90 and 270 degrees its width and height are
    // swapped.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
