/*
 * Stores a ScannerConfig. getConfig is nullable, so callers must handle a missing configuration.
 */
package one.zoop.sdk.scanner.interfaces

import one.zoop.sdk.scanner.model.ScannerConfig

internal interface IScannerConfigManager {
    fun setConfig(config: ScannerConfig)
    fun getConfig(): ScannerConfig?
}
