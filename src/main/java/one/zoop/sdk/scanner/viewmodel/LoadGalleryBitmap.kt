/*
 * Loads a gallery Uri as a Bitmap through the model's loadBitmapWithRotation.
 */
package one.zoop.sdk.scanner.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * A null bitmap becomes a thrown Exception, so callers never receive null.
 */
suspend fun CoroutineScope.loadGalleryBitmap(
    model: CameraViewModel,
    context: Context,
    selectedUri: Uri,
): Bitmap = model.loadBitmapWithRotation(context, selectedUri) ?: throw Exception("Failed to load bitmap from URI")
