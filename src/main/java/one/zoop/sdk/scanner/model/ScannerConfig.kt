package one.zoop.sdk.scanner.model

/**
 * Immutable snapshot of scanner settings; built by ScannerConfigBuilder, which supplies defaults
 * so every field is always set.
 */
data class ScannerConfig(
    val fileTypes: FileType, // File types for the scanned docs
    val mode: ScanMode,     // Mode of scanning (e.g., Batch mode)
    val isAutoEnabled: Boolean, //to control auto scan functionality
    val quality: Int, //set the quality of the scanned image
    val primaryColor: Int, //sets the primary color for the scanner UI
    val ocrMode: OcrMode, //OCR mode used for document processing
    val isIdCard: Boolean, // Flag for the ID card flow
    val isBackImageRequired: Boolean, //Flag to capture one or both sides of the image
    val documentName: String?, // Optional document name passed as a parameter
    val primaryTextColor: Int //Sets the primary color for the scanner UI text and icons
)
