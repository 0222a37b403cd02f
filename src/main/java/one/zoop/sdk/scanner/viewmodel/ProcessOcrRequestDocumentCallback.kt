/*
 * Callback that converts an OCR DocumentResult with toMap and stores it under the "ocrResponse"
 * key of the caller's map, overwriting any earlier value.
 */
package one.zoop.sdk.scanner.viewmodel

import one.zoop.sdk.scanner.data.models.DocumentResult
import one.zoop.sdk.scanner.data.models.toMap

internal class ProcessOcrRequestDocumentCallback(
        val result: MutableMap<String, Any?>
    ) : (DocumentResult) -> Unit {
        override operator fun invoke(ocrResponse: DocumentResult) {
            result["ocrResponse"] = toMap(ocrResponse)
        }
}
