/*
 * Public entry point of the scanner SDK. It offers scanner configuration, license-key
 * registration, and a start call whose outcome arrives as a Kotlin Result wrapping
 * ScannerResultData.
 */
package one.zoop.sdk.scanner.interfaces

import android.content.Context
import kotlin.Result
import one.zoop.sdk.scanner.model.ScannerConfig
import one.zoop.sdk.scanner.model.ScannerResultData

interface IZoopScannerSdk {
    fun configureScanner(config: ScannerConfig)
    fun start(callback: (Result<ScannerResultData<*>>) -> Unit)
    fun initializeLicenseKey(
        context: Context,
        licenseKey: String,
        orgPid: String? = null,
    )
}
