package one.zoop.sdk.scanner.model

import android.content.Context
import android.graphics.Color
import android.util.Log

import androidx.core.content.ContextCompat

import io.sentry.Sentry

import one.zoop.sdk.scanner.R

/**
 * Collects scanner settings with defaults and produces an immutable ScannerConfig; each setter
 * returns this so calls can be chained.
 */
class ScannerConfigBuilder(private val context: Context) {
    private var fileTypes: FileType = FileType.JPEG
    private var mode: ScanMode = ScanMode.BATCH
    private var isAutoEnabled: Boolean = false
    private var quality: Int = 100
    /**
     * Default colors are read from resources at construction, so the context must be usable when
     * the builder is created.
     */
    private var primaryColor: Int = ContextCompat.getColor(context, R.color.colorPrimary)
    private var ocrMode: OcrMode = OcrMode.INVOICE_OCR
    private var isIdCard: Boolean = false
    private var isBackImageRequired: Boolean = false // Default is false
    /**
     * Stays null unless setDocumentName is called; there is no setter to clear it again.
     */
    private var documentName: String? = null // Optional document name passed as a parameter
    private var primaryTextColor: Int = ContextCompat.getColor(context, R.color.textColorPrimary)

    /**
     * Sets the scanning mode for the document scanner.
     * @param mode The desired scanning mode (e.g., BATCH).
     * @return A ScannerConfigBuilder instance for chaining.
     */
    fun setMode(mode: ScanMode): ScannerConfigBuilder {
        this.mode = mode
        return this
    }

    /**
     * Enables or disables auto-scan functionality.
     * @param isAutoEnabled A boolean value to enable or disable auto-scan.
     * @return A ScannerConfigBuilder instance for chaining.
     */
    fun setAutoEnabled(isAutoEnabled: Boolean): ScannerConfigBuilder {
        this.isAutoEnabled = isAutoEnabled
        return this
    }

    /**
     * Sets the quality of the scanned images.
     * @param quality The desired quality value.
     * @return A ScannerConfigBuilder instance for chaining.
     */
    fun setQuality(quality: Int): ScannerConfigBuilder {
        // Stored as given with no range check, so out-of-range values reach ScannerConfig
        // unchanged.
        this.quality = quality
        return this
    }

    /**
     * Sets the file type for the scanned document.
     * @param fileTypes The type of file to use (e.g., JPEG).
     * @return A ScannerConfigBuilder instance for chaining.
     */
    fun setFileTypes(fileTypes: FileType): ScannerConfigBuilder {
        this.fileTypes = fileTypes
        return this
    }

    /**
     * Sets the OCR mode for document processing.
     * @param ocrMode The desired OCR mode (e.g., INVOICE_OCR).
     * @return A ScannerConfigBuilder instance for chaining.
     */
    fun setOcrMode(ocrMode: OcrMode): ScannerConfigBuilder {
        this.ocrMode = ocrMode
        return this
    }

    /**
     * Enables or disables the ID card mode.
     * @param isIdCard A boolean value to enable or disable the ID card flow.
     * @return A ScannerConfigBuilder instance for chaining.
     */
    fun setIdCardMode(isIdCard: Boolean): ScannerConfigBuilder {
        this.isIdCard = isIdCard
        return this
    }

    /**
     * Sets the document name.
     * @param documentName The name to assign to the document.
     * @return A ScannerConfigBuilder instance for chaining.
     */
    fun setDocumentName(documentName: String): ScannerConfigBuilder {
        this.documentName =documentName
        return this
    }

    /**
     * Sets whether the back image of the id card is required.
     * @param isBackImageRequired A boolean value to enable or disable the back image requirement.
     * @return A ScannerConfigBuilder instance for chaining.
     */
    fun setBackImageRequired(isBackImageRequired: Boolean): ScannerConfigBuilder {
        this.isBackImageRequired = isBackImageRequired
        return this
    }

    /**
     * Sets the primary text color for the scanner UI.
     * @param colorString The hex string color code for the primary text color.
     * @return A ScannerConfigBuilder instance for chaining.
     */
    fun setPrimaryTextColor(colorString: String): ScannerConfigBuilder {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB"; "#FF0000" gives opaque
        // red.
        try {
            this.primaryTextColor = Color.parseColor(colorString)
        } catch (e: IllegalArgumentException) {
            // A bad string never throws to the caller; it is reported to Sentry and logged
            // instead.
            Sentry.captureException(e)
            Log.w("ScannerConfigBuilder","Invalid color string: $colorString. Falling back to default color.")
            // Resets to the resource default rather than keeping an earlier valid value, so a bad
            // call undoes a previous good one.
            this.primaryTextColor = ContextCompat.getColor(context, R.color.textColorPrimary)
        }
        return this
    }

    /**
     * Sets the primary color for the scanner UI.
     * @param colorString The hex string color code for the primary color.
     * @return A ScannerConfigBuilder instance for chaining.
     */
    fun setPrimaryColor(colorString: String): ScannerConfigBuilder {
        // Same parsing and fallback rules as setPrimaryTextColor.
        try {
            this.primaryColor = Color.parseColor(colorString)
        } catch (e: IllegalArgumentException) {
            Sentry.captureException(e)
            Log.w("ScannerConfigBuilder", "Invalid color string: $colorString. Falling back to default color.")
            // Any color set before is lost and the resource default restored.
            this.primaryColor = ContextCompat.getColor(context, R.color.colorPrimary)
        }
        return this
    }

    /**
     * Builds the ScannerConfig instance with the configured settings.
     * @return A ScannerConfig instance.
     */
    fun build(): ScannerConfig {
        // Arguments are positional and must follow ScannerConfig's constructor order;
        // fileTypes/mode and the Int or Boolean pairs would compile if swapped.
        return ScannerConfig(
            fileTypes,
            mode,
            isAutoEnabled,
            quality,
            primaryColor,
            ocrMode,
            isIdCard,
            isBackImageRequired,
            documentName,
            primaryTextColor
        )
    }
}
