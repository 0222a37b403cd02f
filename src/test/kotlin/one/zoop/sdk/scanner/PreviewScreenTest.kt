/*
 * Drives the scanner's preview screen in Robolectric the way a user would. Each test configures a
 * scan mode, starts ScannerActivity and feeds pages through the gallery picker. It then taps
 * buttons or drags corners and checks both the Compose semantics tree and the CameraViewModel's
 * capturedImages list. The preview helper is the shared setup and must run first, since it assigns
 * the lateinit activity and vm that pages reads. Page processing and cropping finish on background
 * work, so each state check after an action polls with waitUntil instead of asserting at once.
 */
package one.zoop.sdk.scanner

import android.graphics.PointF
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.camera.core.ImageCapture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import one.zoop.sdk.scanner.model.DialogContent
import one.zoop.sdk.scanner.model.ScanMode
import one.zoop.sdk.scanner.ui.core.components.crop_handler.DrawView
import one.zoop.sdk.scanner.ui.layout.Preview.CropPageRunner
import one.zoop.sdk.scanner.viewmodel.CameraViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.ScannerResult
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xxhdpi")
class PreviewScreenTest {
    /**
     * An empty rule launches no activity; it only queries whatever Compose content is shown by the
     * activity that startScanner built.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: ScannerActivity
    private lateinit var vm: CameraViewModel
    private val pages get() = vm.capturedImages.value.orEmpty()

    /** Scans the pages through the gallery and opens the preview as the user would. */
    private fun preview(count: Int, mode: ScanMode = ScanMode.BATCH, idCard: Boolean = false) {
        configure(mode) { setIdCardMode(idCard).setBackImageRequired(idCard) }
        activity = startScanner()
        vm = ViewModelProvider(activity)[CameraViewModel::class.java]
        // Batch mode takes all pages in one multi-select pick and then needs the counting Next
        // button, so a count of 3 presses "3 scanned · Next". The other modes pick one page at a
        // time, waiting for each to be processed, and reach the preview without that button.
        if (mode == ScanMode.BATCH) {
            compose.pickFromGallery(activity, *Array(count) { cardImage("page$it.jpg") })
            waitUntil { pages.size == count && pages.all { it.processedImagePath != null } }
            compose.onNodeWithText("$count scanned · Next").performClick()
        } else repeat(count) {
            compose.pickFromGallery(activity, cardImage("side$it.jpg"))
            waitUntil { pages.size == it + 1 && pages.all { p -> p.processedImagePath != null } }
        }
        compose.onNodeWithText("Proceed").assertExists()
    }

    @Test
    fun pagerShowsThePagesAndTheCounter() {
        // The pager opens on the last page, so three pages show 3/3 and one step back gives 2/3.
        preview(3)
        compose.onNodeWithText("3/3").assertExists()
        compose.onNodeWithContentDescription("backward_arrow").performClick()
        compose.onNodeWithText("2/3").assertExists()
        compose.onNodeWithContentDescription("forward_arrow").performClick()
        compose.onNodeWithText("3/3").assertExists()
    }

    @Test
    fun idCardPagesAreFrontAndBack() {
        // After two single picks in ID-card mode, the shown last page is labelled as the back and
        // the one before it as the front.
        preview(2, ScanMode.SINGLE, idCard = true)
        compose.onNodeWithText("Back Side").assertExists()
        compose.onNodeWithContentDescription("backward_arrow").performClick()
        compose.onNodeWithText("Front Side").assertExists()
    }

    @Test
    fun draggingACornerRecropsThePage() {
        preview(1)
        val before = pages.single()
        compose.onRoot().captureToImage() // the screen is drawn, as on a device before any touch
        compose.onAllNodesWithContentDescription("Slider Image")[0].performTouchInput {
            // detectedCorners are fractions of the image, so scaling corner 0 by the node's width
            // and height gives its touch point; the drag then moves it 40 px right and 40 px down.
            val corner = Offset(before.detectedCorners!![0].x * width, before.detectedCorners!![0].y * height)
            down(corner)
            moveTo(corner + Offset(40f, 40f))
            up()
        }
        waitUntil { pages.single().correctedCorners != null }
        val after = pages.single()
        assertNotEquals(before.processedImagePath, after.processedImagePath)
        assertTrue(File(after.processedImagePath!!).exists())
        // The corner was dragged right, so its corrected x must exceed the detected one.
        assertTrue(after.correctedCorners!![0].x > before.detectedCorners!![0].x)
    }

    @Test
    fun overlayCropLandsOnItsPageWhenThePageChanges() {
        preview(2)
        val (first, second) = pages
        // This DrawView is built by hand rather than taken from the screen; it is wired to the
        // same view model and bound to the first page with that page's image size.
        val overlay = DrawView(activity).apply {
            initializeViewModel(vm)
            initializeCropScreen()
            scannedPage = first
            imageBitmapSize = PointF(first.imageWidth!!.toFloat(), first.imageHeight!!.toFloat())
        }
        activity.addContentView(overlay, ViewGroup.LayoutParams(400, 300))
        waitUntil { overlay.width > 0 }
        overlay.setCornerPoints(arrayOf(PointF(40f, 30f), PointF(40f, 270f), PointF(360f, 270f), PointF(360f, 30f)))
        // The ACTION_UP at (200, 150), the centre of the 400x300 view, is what sets off the crop
        // of the page bound at that moment.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200f, 150f, 0))
        overlay.changeCurrentScannedPageIndex(1) // the user moves on before the crop is done
        // The crop still lands on the first page and changes its processed path, and the second
        // page must equal its snapshot from before.
        waitUntil { pages[0].processedImagePath != first.processedImagePath }
        assertEquals(second, pages[1])
    }

    @Test
    fun tooSmallACropShowsTheCropInfoDialog() {
        preview(1)
        val page = pages.single()
        val tiny = arrayOf(PointF(100f, 100f), PointF(130f, 100f), PointF(130f, 130f), PointF(100f, 130f))
        // Runs the crop off the main thread on a 30 by 30 px square, calling the runner directly
        // instead of going through a drag.
        CoroutineScope(Dispatchers.Default).launch { CropPageRunner(tiny, page, vm, activity, tiny, 0).invoke() }
        waitUntil { pages.single().processedImagePath != page.processedImagePath } // the crop still goes ahead
        assertEquals(DialogContent.CropInfoDialog, vm.dialogContent.value)
        compose.onNodeWithText("Crop area too small").assertExists()
    }

    @Test
    fun rotateAddAndDeleteWorkOnTheShownPage() {
        preview(2)
        compose.onNodeWithText("Rotate").performClick()
        // Rotate turns only the shown page, which is the last of the two.
        assertEquals(listOf(0f, 90f), pages.map { it.imageRotate })
        compose.onNodeWithText("Delete").performClick()
        waitUntil { pages.size == 1 }
        // Deleting the last remaining page asks first; confirming empties the list and returns to
        // the camera screen.
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete Scan?").assertExists()
        compose.onNodeWithText("Yes").performClick()
        assertTrue(pages.isEmpty())
        compose.onNodeWithText("Capture").assertExists()
    }

    @Test
    fun addReturnsToTheScanner() {
        preview(1)
        compose.onNodeWithText("Add").performClick()
        compose.onNodeWithText("Capture").assertExists()
    }

    @Test
    fun retakeReplacesTheShownPage() {
        preview(2)
        vm.setImageCapture(ImageCapture.Builder().build())
        val old = pages[1]
        compose.onNodeWithText("Retake").performClick()
        assertEquals(true, vm.isRetake.value)
        // The retake photo is 1000 px high while gallery pages are 900, so imageHeight 1000.0
        // tells the new page apart from the one it replaces at index 1.
        ShadowImageCapture.nextPhoto = cardImage("retake.jpg", width = 1000, height = 1000)
        compose.onNodeWithText("Capture").performClick()
        waitUntil { pages[1].processedImagePath != null && pages[1].imageHeight == 1000.0 }
        assertEquals(2, pages.size)
        assertNotEquals(old.rawImagePath, pages[1].rawImagePath)
        compose.onNodeWithText("Proceed").assertExists()

        // a gallery batch picked for a retake is added after the pages, which stay as they are
        val kept = pages.map { it.rawImagePath }
        // This second retake is answered from the gallery with two files, so the count goes from 2
        // to 4 and the first two raw paths stay unchanged.
        compose.onNodeWithText("Retake").performClick()
        compose.pickFromGallery(activity, cardImage("more1.jpg"), cardImage("more2.jpg"))
        waitUntil { pages.size == 4 && pages.all { it.processedImagePath != null && it.imageHeight != null } }
        assertEquals(kept, pages.take(2).map { it.rawImagePath })
    }

    @Test
    fun closeEndsTheScanAndBackLeavesCropFirst() {
        preview(1)
        activity.onBackPressedDispatcher.onBackPressed() // crop is on: turns it off
        compose.onNodeWithText("Proceed").assertExists()
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Capture").assertExists()

        compose.onNodeWithText("1 scanned · Next").performClick()
        val buttons = compose.onAllNodes(hasClickAction())
        // Takes the clickable node whose bounds start highest on screen as the close button of the
        // top bar.
        val close = buttons.fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.top }.index
        buttons[close].performClick()
        compose.onNodeWithText("Yes").performClick()
        val result = shadowOf(activity).resultIntent.getSerializableExtra("scan_result") as ScannerResult
        assertEquals("CLS_BTN", result.errorCode)
    }
}
