/*
 * Tests the SDK's host-facing side using a HostActivity built by Robolectric. It covers one
 * instance per host, the licence check against the in-memory FirebaseFirestore, and storing a
 * config with colour fallback. It also covers handing scanner results to the host callback, the
 * JSON form of a result, and transaction records in the store. The licence check and transaction
 * writes finish asynchronously, so those tests poll with waitUntil.
 */
package one.zoop.sdk.scanner

import android.app.Activity
import android.graphics.Color
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import one.zoop.sdk.scanner.model.ScanMode
import one.zoop.sdk.scanner.model.ScannerConfigBuilder
import one.zoop.sdk.scanner.model.ScannerResultData
import one.zoop.sdk.scanner.model.toJson
import one.zoop.sdk.scanner.utils.DefaultScannerLauncher
import one.zoop.sdk.scanner.utils.LicenseManager
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.utils.TxnManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SdkTest {
    /**
     * setup takes the host through create, start and resume, so each call gives a fresh, live
     * activity.
     */
    private fun host(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    @Test
    fun hostGetsOneSdkInstance() {
        val host = host()
        assertSame(host.sdk, ZoopScannerSdk.getInstance(host))
        // a new host activity, as after rotation, gets an instance with its own result launcher
        val next = host()
        // A second host gets its own instance, and getInstance follows the host it is given.
        assertNotSame(host.sdk, next.sdk)
        assertSame(next.sdk, ZoopScannerSdk.getInstance(next))
    }

    @Test
    fun licenceIsCheckedAgainstTheStoreAndRefused() {
        val host = host()
        var told: Boolean? = null
        LicenseManager.setLicenseKey(host, "client:secret", null) { told = it }
        // The check answers through the callback later, so the test waits for it.
        waitUntil { told != null }
        assertEquals(false, told)
        assertFalse(LicenseManager.isLicenseValid())
        // With the licence refused, starting a scan fails at once with this message in the host's
        // results.
        host.scan()
        assertEquals("License is not initialized yet.", host.results.single().exceptionOrNull()?.message)
    }

    @Test
    fun configIsStoredAndBadColoursFallBack() {
        val host = host()
        val config = ScannerConfigBuilder(host).setMode(ScanMode.BATCH).setQuality(70)
            .setPrimaryColor("#FF0000").setPrimaryColor("red-ish").setPrimaryTextColor("#00FF00").build()
        host.sdk.configureScanner(config)
        assertSame(config, ScannerConfigManager.getConfig())
        assertEquals(ContextCompat.getColor(host, R.color.colorPrimary), config.primaryColor)
        assertEquals(Color.GREEN, config.primaryTextColor)
    }

    @Test
    fun scannerResultReachesTheHostCallback() {
        val host = host()
        host.scan() // sets the callback; the licence stand-in refuses the start itself
        host.results.clear()
        // Behind the licence check: ScannerActivity launches as DefaultScannerLauncher does
        @Suppress("UNCHECKED_CAST")
        val launcher = host.sdk.javaClass.getDeclaredField("startScannerForResult")
            .apply { isAccessible = true }.get(host.sdk) as ActivityResultLauncher<Intent>
        configure(ScanMode.SINGLE)
        // Launches the scanner through the host's launcher and checks that the intent targets
        // ScannerActivity. It creates that activity from the intent, lets finish end it, and
        // passes its result code and intent back to the host as the system would.
        fun finishScanner(finish: (ScannerActivity) -> Unit) {
            DefaultScannerLauncher().launchScanner(host, launcher)
            val started = shadowOf(host).nextStartedActivityForResult
            assertEquals(ScannerActivity::class.java.name, started.intent.component?.className)
            val scanner = Robolectric.buildActivity(ScannerActivity::class.java, started.intent).create().get()
            finish(scanner)
            shadowOf(host).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        }
        // The three runs are a success with an "imagePath" list, a CLS_BTN failure, and a finish
        // with no result; the host should see exactly these three outcomes, in this order.
        finishScanner { it.onSuccess(mapOf("imagePath" to listOf("/pages/1.jpg"))) }
        finishScanner { it.onFailure("CLS_BTN", "close button clicked-Camera") }
        finishScanner { it.finish() } // backed out: no result at all

        val success = host.results[0].getOrThrow()
        assertEquals("Success", success.status)
        // The paths given under "imagePath" arrive in the host's data under "imagePaths".
        assertEquals(listOf("/pages/1.jpg"), (success.data as Map<*, *>)["imagePaths"])
        assertEquals("close button clicked-Camera", host.results[1].exceptionOrNull()?.message)
        assertEquals("Scan cancelled by the user.", host.results[2].exceptionOrNull()?.message)
        assertEquals(3, host.results.size)
    }

    @Test
    fun resultAsJson() {
        val json = ScannerResultData(mapOf("imagePaths" to listOf("/a.jpg")), 42L, "Success", "Txn Complete").toJson()
        // The fields appear in the order data, createdAt, status, message.
        assertEquals("""{"data":{"imagePaths":["/a.jpg"]},"createdAt":42,"status":"Success","message":"Txn Complete"}""", json)
    }

    @Test
    fun transactionIsLoggedAndCompletedWithThePageCount() {
        val store = FirebaseFirestore.getInstance()
        // The org's sandbox count starts at 3, so completion can be seen as a change to 4.
        val orgPid = runBlocking { store.collection("orgs").add(mapOf("sandbox_txn_count" to 3L)).await().id }
        TxnManager.startNewTransaction("client-txn", orgPid, true)
        fun transaction() = store.collections["transactions"]?.values?.firstOrNull { it["client_id"] == "client-txn" }
        // Also waits until the private currentTransactionId is set before completing.
        waitUntil { transaction() != null && TxnManager.javaClass.getDeclaredField("currentTransactionId").apply { isAccessible = true }.get(TxnManager) != null }
        assertEquals("sandbox", transaction()!!["transaction_type"])
        assertEquals(false, transaction()!!["completed"])

        TxnManager.completeTransaction(success = true, noOfTransactions = 2)
        waitUntil { transaction()!!["pages_scanned"] == 2 }
        assertEquals(true, transaction()!!["completed"])
        // Completing with 2 pages marks the record done and raises the org's sandbox count from 3
        // to 4.
        assertEquals(4L, store.collections["orgs"]!![orgPid]!!["sandbox_txn_count"])
    }
}
