package one.zoop.sdk.scanner.model

/**
 * Represents the different modes of scanning.
 *
 * @property BATCH Batch scanning of multiple pages.
 *
 * @property SINGLE Scanning of a single page.
 *
 * @property OCR OCR (Optical Character Recognition) scanning.
 */
enum class ScanMode {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal values.
     */
    BATCH,
    SINGLE,
    OCR
}
