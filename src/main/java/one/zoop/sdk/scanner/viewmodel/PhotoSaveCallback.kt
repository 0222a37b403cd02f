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
    private val photoFile: File,  // O arquivo onde a imagem é salva
    private val viewModel: CameraViewModel,  // A ViewModel para gerenciar as atualizações
    private val onImageCaptured: (Any) -> Unit,  // Callback para informar que a imagem foi capturada
    private val context: Context,  // Contexto usado para carregar o bitmap e refazer a inferência
    private val screenHeight: Double,
    private val screenWidth: Double,
    private val corners: Array<PointF>?
) : ImageCapture.OnImageSavedCallback {

    override fun onError(exception: ImageCaptureException) {
        Log.e("CameraViewModel", "Take photo error:", exception)
        errorHandler(exception)
    }

    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // Obtém o URI do arquivo de imagem salvo
        val uri = Uri.fromFile(photoFile)
        val scannedPage = ScannedPage(uri)
        // The index is read before the add or replace, so a retake replaces the page it was opened
        // for. Without a retake or a stored index it is null, and the page is appended.
        val indexPos = viewModel.indexToReplace?.takeIf { viewModel.isRetake.value == true }

        // Se for uma nova captura ou retake, substitui ou adiciona a imagem
        if (indexPos != null) {
            viewModel.replaceScannedPage(scannedPage, indexPos, true)
        } else {
            viewModel.addScannedPage(scannedPage)
        }

        // Determina a posição atual para atualização
        val currentPosition = indexPos ?: viewModel.capturedImages.value?.size?.minus(1)

        // Desliga o flash se estiver ativo
        val flash = viewModel.buttonStates.value[1]
        if (flash?.id == "FLASH" && flash.isEnabled) {
            viewModel.turnFlashOff()
        }

        // Agora, atualize a ScannedPage de maneira assíncrona
        onImageCaptured(uri)
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            try {
                // Carrega o bitmap e processa a imagem
                val loadedBitmapPr = viewModel.getBitmapFromUri(context, uri)
                // If the bitmap fails to load, processing stops silently and no error is reported.
                if (loadedBitmapPr != null) {
                    // Obtém o ângulo de rotação EXIF e ajusta o bitmap se necessário
                    val rotation = viewModel.getExifRotationFromImagePath(photoFile.path)
                    val matrix = Matrix().apply {
                        postRotate(rotation.toFloat())
                    }
                    val rotatedBitmap = Bitmap.createBitmap(
                        loadedBitmapPr, 0, 0, loadedBitmapPr.width, loadedBitmapPr.height, matrix, true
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
                    // Calcula as dimensões da imagem escaladas para a tela
                    val result = ImageProcessor.scaleImageAccordingToAspectRatio2(
                        rotatedBitmap.height.toDouble(), rotatedBitmap.width.toDouble(), screenHeight, screenWidth)
                    val scannedPageFB = ScannedPage(
                        uri, null, null, null, null,
                        rotatedBitmap.height.toDouble(), rotatedBitmap.width.toDouble(),
                        result[0], result[1], result[2], result[3])
                    withContext(Dispatchers.Main) {
                        viewModel.replaceScannedPageAfterSave(scannedPageFB, currentPosition)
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
