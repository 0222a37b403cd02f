package one.zoop.sdk.scanner.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.net.Uri
import android.util.Log

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.lifecycle.viewModelScope

import io.sentry.Sentry

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import one.zoop.sdk.scanner.model.ScannedPage
import one.zoop.sdk.scanner.utils.ImageProcessor
import one.zoop.sdk.scanner.utils.ScannerConfigManager

/**
 * Handles a CameraX photo written to photoFile. It records the page, then on IO rotates,
 * recompresses and rescales it, and finally reruns inference with corners.
 */
class PhotoSaveCallback(
    private val errorHandler: (ImageCaptureException) -> Unit,
    private val photoFile: File,  // The file the image is saved to
    private val viewModel: CameraViewModel,  // The view model that takes the page updates
    private val onImageCaptured: (Any) -> Unit,  // Told that the image was captured
    private val context: Context,  // Used to load the bitmap and rerun the inference
    private val screenHeight: Double,
    private val screenWidth: Double,
    private val corners: Array<PointF>?
) : ImageCapture.OnImageSavedCallback {

    override fun onError(exception: ImageCaptureException) {
        Log.e("CameraViewModel", "Take photo error:", exception)
        errorHandler(exception)
    }

    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // URI of the saved image file
        val uri = Uri.fromFile(photoFile)
        val scannedPage = ScannedPage(uri)
        // The index is read before the add or replace, so a retake replaces the page it was opened
        // for. Without a retake or a stored index it is null, and the page is appended.
        val indexPos = viewModel.indexToReplace?.takeIf { viewModel.isRetake.value == true }

        // A retake replaces its page; a new capture is appended
        if (indexPos != null) {
            viewModel.replaceScannedPage(scannedPage, indexPos, true)
        } else {
            viewModel.addScannedPage(scannedPage)
        }

        // Position of the page to update
        val currentPosition = indexPos ?: viewModel.capturedImages.value?.size?.minus(1)

        // Turn the flash off if it is on
        val flash = viewModel.buttonStates.value[1]
        if (flash.id == "FLASH" && flash.isEnabled) {
            viewModel.turnFlashOff()
        }

        // Now update the ScannedPage asynchronously
        onImageCaptured(uri)
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            try {
                // Load the bitmap and process the image
                val loadedBitmap = viewModel.getBitmapFromUri(context, uri)
                // If the bitmap fails to load, processing stops silently and no error is reported.
                if (loadedBitmap != null) {
                    // Read the EXIF rotation and turn the bitmap if needed
                    val rotation = viewModel.getExifRotationFromImagePath(photoFile.path)
                    val matrix = Matrix().apply {
                        postRotate(rotation.toFloat())
                    }
                    val rotatedBitmap = Bitmap.createBitmap(
                        loadedBitmap, 0, 0, loadedBitmap.width, loadedBitmap.height, matrix, true
                    )
                    FileOutputStream(photoFile).use { out ->
                        rotatedBitmap.compress(
                            Bitmap.CompressFormat.JPEG,
                            if (viewModel.buttonStates.value.size > 2 &&
                                viewModel.buttonStates.value[2].isEnabled
                            ) {
                                100
                            } else {
                                ScannerConfigManager.getConfig()?.quality ?: 100
                            }, out
                        )
                        out.flush()
                        out.close()
                    }
                    // Image dimensions scaled to the screen
                    val result = ImageProcessor.scaleImageAccordingToAspectRatio(
                        rotatedBitmap.height.toDouble(), rotatedBitmap.width.toDouble(), screenHeight, screenWidth)
                    val scaledScannedPage = ScannedPage(
                        uri, null, null, null, null,
                        rotatedBitmap.height.toDouble(), rotatedBitmap.width.toDouble(),
                        result[0], result[1], result[2], result[3])
                    withContext(Dispatchers.Main) {
                        viewModel.replaceScannedPageAfterSave(scaledScannedPage, currentPosition)
                    }
                    viewModel.reRunInference(uri, rotatedBitmap, context, corners, CroppedImageListener(viewModel, uri))

                }
            } catch (e: Exception) {
                // Any processing failure goes to Sentry and reaches errorHandler as ERROR_UNKNOWN
                // on the main thread.
                Sentry.captureException(e)
                Log.e("CameraViewModel", "Exception during image processing:", e)
                withContext(Dispatchers.Main) {
                    errorHandler(ImageCaptureException(ImageCapture.ERROR_UNKNOWN, "Exception during image processing", e))
                }
            }
        }
    }

}
