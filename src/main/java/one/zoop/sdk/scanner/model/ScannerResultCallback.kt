package one.zoop.sdk.scanner.model

/**
 * Receives the outcome of a scan; one of the two methods reports success or failure.
 */
interface ScannerResultCallback {
    /**
     * Called when the scan is successfully completed.
     *
     * @param resultPaths A map containing the file paths (or details) for the scanned documents.
     */
    fun onSuccess(resultPaths: Map<String, Any>)

    /**
     * Called when the scan operation fails.
     *
     * @param errorCode Code of the error that occurred.
     * @param errorMessage Message of the error that occurred.
     */
    fun onFailure(errorCode: String, errorMessage: String)
}
