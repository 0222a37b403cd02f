/*
 * Wraps base64-encoded images into JSON request models and sends them through an OcrApiService,
 * returning the raw Retrofit Response so callers check status and body themselves. The service
 * defaults to the shared RetrofitClient instance but can be passed in instead.
 */
package unnamed

import one.zoop.sdk.scanner.data.models.DocumentData
import one.zoop.sdk.scanner.data.models.DocumentProcessorRequest
import one.zoop.sdk.scanner.data.models.DocumentProcessorResponse
import one.zoop.sdk.scanner.data.models.OcrData
import one.zoop.sdk.scanner.data.models.OcrRequest
import one.zoop.sdk.scanner.data.models.OcrResponse
import one.zoop.sdk.scanner.data.network.OcrApiService
import one.zoop.sdk.scanner.data.network.RetrofitClient
import retrofit2.Response

class OcrRepository(
    private val apiService: OcrApiService = RetrofitClient.ocrApiService
) {

    /**
     * Front and back images go together in one OcrData under the given taskId; the back image is
     * non-null, so it is always sent.
     */
    suspend fun uploadImageForOcr(base64FrontImage: String, taskId: String, cardType: String, base64BackImage: String): Response<OcrResponse> {
        val request = OcrRequest(
            data = OcrData(
                cardFrontImage = base64FrontImage,
                cardBackImage = base64BackImage ,
                cardType = cardType
            ),
            taskId = taskId)
        return apiService.uploadImageForOcr("application/json", request)    }

    suspend fun processDocument(base64File: String): Response<DocumentProcessorResponse> {
        val request = DocumentProcessorRequest(
            data = DocumentData(
                documentFile = base64File
            )
        )
        return apiService.processDocument("application/json", request)
    }
}
