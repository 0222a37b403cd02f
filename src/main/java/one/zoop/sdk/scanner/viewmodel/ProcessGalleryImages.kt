/*
 * Imports gallery images into the scanner's page list by copying each picked URI to a timestamped
 * file in the output directory and recording it as a page. Each page is first stored with only its
 * raw path, then replaced by a page that also carries the bitmap dimensions and scale factors;
 * inference is then re-run with the corners adjusted to that scale. The retake state
 * (indexToReplace, isRetake) is shared with the view model and is cleared after a successful
 * single-image retake. A failure on one URI is reported through onError and does not stop the
 * remaining URIs.
 */
package one.zoop.sdk.scanner.viewmodel

import android.content.Context
import android.graphics.PointF
import android.icu.text.SimpleDateFormat
import android.net.Uri
import android.util.Log

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

import io.sentry.Sentry

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import one.zoop.sdk.scanner.model.FileType
import one.zoop.sdk.scanner.model.ScannedPage
import one.zoop.sdk.scanner.utils.ScannerConfigManager

internal suspend fun CameraViewModel.processGalleryImages(
    isMultiImage: Boolean,
    selectedUris: List<Uri>,
    outputDirectory: File,
    filenameFormat: String,
    onImageCaptured: () -> Unit,
    corners: Array<PointF>?,
    onError: (ImageCaptureException) -> Unit,
    context: Context,
    screenHeight: Double,
    screenWidth: Double
) {
    // When isMultiImage is false, only the first URI is used; an empty list produces no pages and
    // no callbacks.
    val urisToProcess = if (isMultiImage) selectedUris else listOfNotNull(selectedUris.firstOrNull())
    urisToProcess.forEachIndexed { index, selectedUri ->
        try {
            val scanFileType: FileType? = ScannerConfigManager.getConfig()?.fileTypes
            // Adding the loop index to the current time gives distinct names to images handled in
            // the same millisecond, provided the format includes milliseconds. The extension is
            // .jpg only when the configured type is JPEG, and .png otherwise, including when no
            // config exists.
            val photoFile = File(
                outputDirectory,
                SimpleDateFormat(filenameFormat, Locale.US).format(System.currentTimeMillis() + index) +
                        (if (scanFileType == FileType.JPEG) ".jpg" else ".png")
            )
            val bitmap = withContext(Dispatchers.IO) {
                loadGalleryBitmap(this@processGalleryImages, context, selectedUri)
            }
            withContext(Dispatchers.IO) {
                saveGalleryImage(photoFile, bitmap, this@processGalleryImages)
            }
            val savedUri = Uri.fromFile(photoFile)
            val initialScannedPage = ScannedPage(rawImagePath = savedUri)
            // A single-image retake with a stored index replaces that page; anything else appends.
            val retakeIndex = indexToReplace?.takeIf { !isMultiImage && isRetake.value == true }
            if (retakeIndex != null) {
                replaceScannedPage(initialScannedPage, retakeIndex, true)
            } else {
                addScannedPage(initialScannedPage)
            }
            // For an append, the new page is the last item of _capturedImages, so its index is
            // size - 1; the index is null if the list value is null.
            val currentScannedPageIndex = retakeIndex ?: _capturedImages.value?.let { it.size - 1 }
            // onImageCaptured fires once, after the first page is stored; with more than one URI
            // it fires again after the loop.
            if (index == 0) {
                onImageCaptured()
            }
            // If an error occurs past this point, the placeholder page with only its raw path
            // stays in the list.
            try {
                val (croppedImgHeight, croppedImgWidth, scaleFactorHeight, scaleFactorWidth) = withContext(Dispatchers.IO) {
                    scaleGalleryImage(bitmap, screenHeight, screenWidth)
                }
                val croppedBitmapHeight = bitmap.height.toDouble()
                val croppedBitmapWidth = bitmap.width.toDouble()
                val newScannedPage = ScannedPage(
                    rawImagePath = savedUri,
                    imageHeight = croppedBitmapHeight,
                    imageWidth = croppedBitmapWidth,
                    relativeImageHeight = croppedImgHeight,
                    relativeImageWidth = croppedImgWidth,
                    scaleFactorHeight = scaleFactorHeight,
                    scaleFactorWidth = scaleFactorWidth,
                )
                if (retakeIndex != null) {
                    replaceScannedPage(newScannedPage, retakeIndex)
                    indexToReplace = null
                    setRetakeValue(false)
                } else {
                    // Falls back to index 0 when the captured list was null.
                    replaceScannedPage(newScannedPage, currentScannedPageIndex ?: 0)
                }
                // The corners are rescaled by the width and height factors before inference; null
                // corners stay null.
                val adjustedCorners = corners?.let { adjustCorners(it, scaleFactorWidth, scaleFactorHeight) }
                withContext(Dispatchers.IO) {
                    reRunGalleryInference(this@processGalleryImages, savedUri, bitmap, context, adjustedCorners)
                }
            } catch (e: Exception) {
                Sentry.captureException(e)
                Log.e("CameraViewModel", "Exception during image processing:", e)
                onError(ImageCaptureException(ImageCapture.ERROR_UNKNOWN, "Exception during image processing", e))
            }
        } catch (e: Exception) {
            Sentry.captureException(e)
            Log.e("CameraViewModel", "Exception during gallery image processing:", e)
            onError(ImageCaptureException(ImageCapture.ERROR_UNKNOWN, "Exception during gallery image processing", e))
        }
    }
    if (urisToProcess.size > 1) {
        onImageCaptured()
    }
}
