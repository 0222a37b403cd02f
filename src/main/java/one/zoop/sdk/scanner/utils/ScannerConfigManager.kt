/*
 * Holds one process-wide ScannerConfig: setConfig replaces it and getConfig returns it, or null
 * until the first set.
 */
package one.zoop.sdk.scanner.utils

import one.zoop.sdk.scanner.model.ScannerConfig

object ScannerConfigManager {
    private var scannerConfig: ScannerConfig? = null

    fun setConfig(config: ScannerConfig) {
        this.scannerConfig = config
    }

    fun getConfig(): ScannerConfig? {
        return scannerConfig
    }
}
