/*
 * Enumerates three OCR document kinds, each paired with a title string.
 */
package one.zoop.sdk.scanner.model

enum class OcrMode(val title: String) {
    INVOICE_OCR("Invoice"),
    PAN_OCR("PAN Card"),
    AADHAAR_OCR("Aadhaar Card")
}
