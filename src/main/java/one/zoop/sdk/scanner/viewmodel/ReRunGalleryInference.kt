/*
 * Runs the model's inference again on a gallery bitmap, with a GalleryCropCallback so the cropped
 * result is filed under the same Uri.
 */
package one.zoop.sdk.scanner.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.reRunGalleryInference(
    model: CameraViewModel,
    savedUri: Uri,
    bitmap: Bitmap,
    context: Context,
    adjustedCorners: Array<PointF>?,
) {
    // adjustedCorners may be null and is passed through as given.
    model.reRunInference(
        savedUri,
        bitmap,
        context,
        adjustedCorners,
        GalleryCropCallback(model, savedUri),
    )
}
