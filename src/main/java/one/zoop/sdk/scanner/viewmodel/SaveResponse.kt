package one.zoop.sdk.scanner.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import one.zoop.sdk.scanner.model.OcrMode
import one.zoop.sdk.scanner.model.ScanMode

/**
 * Processes and saves the final response, including OCR data if applicable
 */
internal suspend fun CameraViewModel.saveResponse(
    scanMode: ScanMode,
    ocrMode: OcrMode?,
    imageFrontPath: String,
    imageBackPath: String?,
    response: MutableMap<String, Any?>,
    onFinish: () -> Unit
) {
    // Process OCR request if needed
    val ocrResponse = if (scanMode == ScanMode.OCR && ocrMode != null) {
        // OCR runs only in OCR mode with a non-null ocrMode; otherwise the response passes through
        // unchanged.
        processOcrRequest(imageFrontPath, imageBackPath, ocrMode)
    } else null
    
    // Add OCR data to response
    ocrResponse?.let { response.putAll(it) }
    
    // Finish and notify listeners on main thread
    withContext(Dispatchers.Main) {
        // onFinish always runs before the result callback, on success or failure.
        onFinish()
        // An "error" key with a null value still counts as success.
        if (response["error"] == null) {
            @Suppress("UNCHECKED_CAST")
            scannerResultCallback?.onSuccess(response as Map<String, Any>)
        } else {
            scannerResultCallback?.onFailure("100", response["error"].toString())
        }
    }
}
