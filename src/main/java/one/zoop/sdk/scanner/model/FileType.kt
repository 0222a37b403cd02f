/*
 * Enumerates three file formats: two image formats and PDF.
 */
package one.zoop.sdk.scanner.model

enum class FileType {
    JPEG,
    PNG,
    PDF
}
