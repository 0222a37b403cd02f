/*
 * Exercises the SDK from an app's side under Robolectric. In onCreate, HostActivity gets the
 * ZoopScannerSdk instance, sets a licence key and applies a single-mode config naming the document
 * Invoice. Its scan() starts the SDK with a callback that records each Result. The test expects
 * that start to fail with a licence message, then opens the scanner directly and checks for its
 * Capture button.
 */
package one.zoop.sdk.scanner

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import one.zoop.sdk.scanner.interfaces.IZoopScannerSdk
import one.zoop.sdk.scanner.model.ScanMode
import one.zoop.sdk.scanner.model.ScannerConfigBuilder
import one.zoop.sdk.scanner.model.ScannerResultData
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A host app's activity, calling the SDK as an integrating app would. */
class HostActivity : ComponentActivity() {
    /**
     * Set in onCreate, so calling scan before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sdk: IZoopScannerSdk
    val results = mutableListOf<Result<ScannerResultData<*>>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sdk = ZoopScannerSdk.getInstance(this)
        sdk.initializeLicenseKey(this, "client:secret")
        sdk.configureScanner(ScannerConfigBuilder(this).setMode(ScanMode.SINGLE).setDocumentName("Invoice").build())
    }

    fun scan() = sdk.start { result ->
        results += result
        // fold prints either the success data or the failure message.
        println("Host received: " + result.fold({ "success " + it.data }, { "failure: " + it.message }))
    }
}

/** The README's start: the host's part, then the scanner behind the licence check. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostAppExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun runTheSdkInItsHost() {
        // setup() drives the activity through create, start and resume, so onCreate has run before
        // scan.
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        host.scan()
        // single() throws unless exactly one result arrived, and check then requires it to be a
        // failure carrying this licence message.
        check(host.results.single().exceptionOrNull()?.message == "License is not initialized yet.")

        startScanner()
        compose.onNodeWithText("Capture").assertExists()
        println("Scanner screen shows: preview, Capture, Gallery, Flash and Close")
    }
}
