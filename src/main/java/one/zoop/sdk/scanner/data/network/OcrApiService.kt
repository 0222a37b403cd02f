/*
 * Declares two Retrofit POST endpoints, OCR and document processing, each sending a request body
 * with a Content-Type header the caller supplies.
 */
package one.zoop.sdk.scanner.data.network

import one.zoop.sdk.scanner.data.models.DocumentProcessorRequest
import one.zoop.sdk.scanner.data.models.DocumentProcessorResponse
import one.zoop.sdk.scanner.data.models.OcrRequest
import one.zoop.sdk.scanner.data.models.OcrResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface OcrApiService {
    /**
     * Returning Response means a non-2xx reply does not throw, so callers must check isSuccessful
     * before reading body(). The path has no leading slash, so Retrofit appends it to the base
     * URL's path.
     */
    @POST("v1/in/utility/ocr/lite")
    suspend fun uploadImageForOcr(
        @Header("Content-Type") contentType: String,
        @Body request: OcrRequest,
    ): Response<OcrResponse>

    @POST("v1/in/ml/document/processor")
    suspend fun processDocument(
        @Header("Content-Type") contentType: String,
        @Body request: DocumentProcessorRequest,
    ): Response<DocumentProcessorResponse>
}
