/*
 * Exercises the Proceed path end to end. Pages come in through the gallery and Proceed is pressed
 * on the preview. The test then reads the finished activity's result code and the ScannerResult
 * stored under "scan_result". OCR modes upload to an OcrStandInServer, which the companion object
 * starts once for the whole class on the port given by the scanner.ocr.port system property. The
 * tests check the written image files, the config echoed back to the host, the OCR field maps and
 * the failure messages.
 */
package one.zoop.sdk.scanner

import android.app.Activity
import android.graphics.BitmapFactory
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import one.zoop.sdk.scanner.model.FileType
import one.zoop.sdk.scanner.model.OcrMode
import one.zoop.sdk.scanner.model.ScanMode
import one.zoop.sdk.scanner.stubs.OcrStandInServer
import one.zoop.sdk.scanner.viewmodel.CameraViewModel
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.ScannerResult
import java.io.File
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SaveOcrTest {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        private lateinit var server: OcrStandInServer

        @BeforeClass @JvmStatic
        fun startServer() { server = OcrStandInServer(System.getProperty("scanner.ocr.port").toInt()).start() }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    /** Scans the pages through the gallery, opens the preview and presses Proceed. */
    private fun proceed(mode: ScanMode, pages: List<File>, edit: (one.zoop.sdk.scanner.model.ScannerConfigBuilder) -> Unit = {}): Pair<Int, ScannerResult> {
        configure(mode) { edit(this) }
        val activity = startScanner()
        val vm = ViewModelProvider(activity)[CameraViewModel::class.java]
        compose.pickFromGallery(activity, *pages.toTypedArray())
        waitUntil { vm.capturedImages.value?.size == pages.size && vm.capturedImages.value!!.all { it.processedImagePath != null } }
        // Batch pages need the Next button to reach the preview, and one of them gets rotated.
        // Single and OCR scans go straight to pressing Proceed.
        if (mode == ScanMode.BATCH) {
            compose.onNodeWithText("${pages.size} scanned · Next").performClick()
            compose.onNodeWithText("Rotate").performClick() // turns the last page
        }
        compose.onNodeWithText("Proceed").performClick()
        // Saving and the OCR upload can outlast the default 20 s wait, so this wait allows 60 s.
        waitUntil(60_000) { activity.isFinishing }
        return shadowOf(activity).resultCode to shadowOf(activity).resultIntent.getSerializableExtra("scan_result") as ScannerResult
    }

    @Test
    fun proceedHandsThePagesAndConfigToTheHost() {
        // Quality 80 should come back in the config as "80%".
        val (code, result) = proceed(ScanMode.BATCH, listOf(cardImage("p1.jpg"), cardImage("p2.jpg"))) { it.setQuality(80) }
        assertEquals(Activity.RESULT_OK, code)
        val paths = result.data!!["imagePaths"] as List<*>
        assertEquals(2, paths.size)
        val (first, last) = paths.map { BitmapFactory.decodeFile(it as String) }.let { it[0] to it[1] }
        // The 1200x900 card is landscape and only the last page was rotated, so exactly one of the
        // two decoded images is wider than it is high.
        assertTrue("the rotated page is written turned", first.width > first.height != last.width > last.height)
        val config = result.data["config"] as Map<*, *>
        // Besides the batch mode and the quality set above, these are the builder's values when
        // nothing else is set.
        assertEquals(listOf("Document", "Batch", "Manual", "80%", "JPEG"),
            listOf("documentType", "captureType", "captureMode", "quality", "format").map { config[it] })
    }

    @Test
    fun pngScanIsWrittenAsPng() {
        val (_, result) = proceed(ScanMode.SINGLE, listOf(cardImage("png-page.jpg"))) { it.setFileTypes(FileType.PNG) }
        val path = (result.data!!["imagePaths"] as List<*>).single() as String
        assertTrue(path, path.endsWith(".png"))
        // The first four bytes must be the PNG signature, so a matching file name alone does not
        // pass.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), File(path).readBytes().copyOf(4))
    }

    @Test
    fun proceedWithNoPageReportsFailure() {
        configure(ScanMode.SINGLE)
        val activity = startScanner()
        val vm = ViewModelProvider(activity)[CameraViewModel::class.java]
        // Calls the save callback straight on the view model with no page, skipping the UI.
        vm.deleteAllScannedPage()
        vm.saveBtnCallback { }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("No Image Scanned for OCR", (shadowOf(activity).resultIntent.getSerializableExtra("scan_result") as ScannerResult).message)
    }

    @Test
    fun panCardIsReadByTheOcrApi() {
        val card = cardImage("pan.jpg", listOf("INCOME TAX DEPARTMENT", "Name On Card: RAVI KUMAR", "Father Name: MOHAN KUMAR", "ABCDE1234F"))
        val httpLog = Logger.getLogger("okhttp3.OkHttpClient")
        val logged = mutableListOf<String>()
        // Collects every message that OkHttp's client logger writes through java.util.logging. The
        // handler is removed in finally, so it does not outlive this test even if proceed throws.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        httpLog.addHandler(handler)
        val (code, result) = try { proceed(ScanMode.OCR, listOf(card)) { it.setOcrMode(OcrMode.PAN_OCR) } } finally { httpLog.removeHandler(handler) }
        assertEquals(Activity.RESULT_OK, code)
        assertTrue("the upload is logged", logged.isNotEmpty())
        // The upload must be logged, but no line may carry the card number or the name printed on
        // the card.
        assertTrue("without the card's data", logged.none { "ABCDE1234F" in it || "RAVI" in it })
        val ocr = result.data!!["ocrResponse"] as Map<*, *>
        assertEquals("ABCDE1234F", ocr["cardNumber"])
        assertEquals("RAVI KUMAR", ocr["nameOnCard"])
        assertEquals("PAN", ocr["cardType"])
    }

    @Test
    fun invoiceFieldsAreReadByTheOcrApi() {
        val invoice = cardImage("invoice.jpg", listOf("Invoice Number: INV2041", "Customer Name: ASHA RAO", "Dealer Name: CITY MOTORS"))
        val (_, result) = proceed(ScanMode.OCR, listOf(invoice)) { it.setOcrMode(OcrMode.INVOICE_OCR) }
        val ocr = result.data!!["ocrResponse"] as Map<*, *>
        assertEquals("INV2041", ocr["invoiceNumber"])
        assertEquals("ASHA RAO", ocr["customerName"])
    }

    @Test
    fun rejectedUploadEndsAsFailureWithTheServersMessage() {
        val blank = cardImage("blank.jpg", listOf("NOTHING TO SEE"))
        // The card image has no number on it, so the upload is refused and the server's message
        // must appear in the failure result.
        val (code, result) = proceed(ScanMode.OCR, listOf(blank)) { it.setOcrMode(OcrMode.AADHAAR_OCR) }
        assertEquals(Activity.RESULT_CANCELED, code)
        assertTrue(result.message, result.message.contains("No card number found in the image"))
    }
}
