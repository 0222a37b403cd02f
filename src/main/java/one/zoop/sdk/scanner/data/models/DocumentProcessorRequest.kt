/*
 * Request body that nests one DocumentData under the JSON key "data".
 */
package one.zoop.sdk.scanner.data.models

data class DocumentProcessorRequest(val data: DocumentData)
