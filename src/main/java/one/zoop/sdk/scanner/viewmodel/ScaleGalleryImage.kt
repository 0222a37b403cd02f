/*
 * Delegates aspect-ratio scaling to ImageProcessor, passing height before width for both bitmap
 * and screen.
 */
package one.zoop.sdk.scanner.viewmodel

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import one.zoop.sdk.scanner.utils.ImageProcessor

suspend fun CoroutineScope.scaleGalleryImage(
    bitmap: Bitmap,
    screenHeight: Double,
    screenWidth: Double,
) = ImageProcessor.scaleImageAccordingToAspectRatio(
    bitmap.height.toDouble(),
    bitmap.width.toDouble(),
    screenHeight,
    screenWidth,
)
