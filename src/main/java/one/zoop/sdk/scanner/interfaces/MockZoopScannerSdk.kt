/*
 * Implements the SDK interface without doing any scanning or licensing. The configuration and
 * license calls only print to standard output. start calls the callback at once, on the calling
 * thread, with a success Result holding fixed values.
 */
package one.zoop.sdk.scanner.interfaces

import android.content.Context
import kotlin.Result
import one.zoop.sdk.scanner.model.ScannerConfig
import one.zoop.sdk.scanner.model.ScannerResultData

class MockZoopScannerSdk : IZoopScannerSdk {

    /**
     * The config is printed through its toString, so the output depends on how ScannerConfig
     * formats itself.
     */
    override fun configureScanner(config: ScannerConfig) {
        // Mock implementation
        println("Mock: Configuring scanner with config $config")
    }

    // Simulating successful result with mock data
    override fun start(callback: (Result<ScannerResultData<*>>) -> Unit) {
        // Return a mock result
        callback(Result.success(ScannerResultData("", 123L, "", "")))
    }

    override fun initializeLicenseKey(
        context: Context,
        licenseKey: String,
        orgPid: String?,
    ) {
        println("Mock: Initializing license with key $licenseKey and orgPid $orgPid")
    }
}
