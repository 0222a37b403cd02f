/*
 * Robolectric UI tests that drive the scanner through its Compose tree and check the pages the
 * CameraViewModel collects. The cases are a camera capture, gallery picks in batch and single
 * mode, and auto-capture from analyzed frames. Each test configures the scanner, starts the
 * activity and hands ImageCapture and ImageAnalysis to the activity's view model. It then waits on
 * capturedImages until the processed path appears. Photos for captures come from
 * ShadowImageCapture.nextPhoto, which each test sets before triggering one.
 */
package one.zoop.sdk.scanner

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import one.zoop.sdk.scanner.model.ScanMode
import one.zoop.sdk.scanner.ui.core.components.crop_handler.DrawView
import one.zoop.sdk.scanner.viewmodel.CameraViewModel
import one.zoop.sdk.scanner.viewmodel.CornerPointStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * ViewModelProvider scoped to the activity returns the instance held in that activity's
     * ViewModelStore, creating it on the first request.
     */
    private fun viewModel(activity: ScannerActivity) = ViewModelProvider(activity)[CameraViewModel::class.java].apply {
        // what binding the camera would hand the view model
        setImageCapture(ImageCapture.Builder().build())
        setImageAnalyzer(ImageAnalysis.Builder().build())
    }

    /**
     * A red channel above 180 of 255 counts as the light card, as opposed to the darker
     * background.
     */
    private fun assertLight(bitmap: Bitmap, x: Int, y: Int) = assertTrue(Color.red(bitmap.getPixel(x, y)) > 180)

    @Test
    fun capturedPhotoBecomesACroppedPageAndShowsThePreview() {
        configure(ScanMode.SINGLE) { setQuality(60) }
        val activity = startScanner()
        val vm = viewModel(activity)
        // The EXIF tag says rotate 90°, so the page is expected upright with swapped sides: 1200
        // high and 900 wide.
        ShadowImageCapture.nextPhoto = cardImage("photo.jpg").apply {
            ExifInterface(this).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        }
        compose.onNodeWithText("Capture").performClick()
        waitUntil { vm.capturedImages.value?.singleOrNull()?.processedImagePath != null }

        val page = vm.capturedImages.value!!.single()
        assertEquals(1200.0, page.imageHeight) // turned upright by its EXIF rotation
        assertEquals(900.0, page.imageWidth)
        // The width scale factor must equal relativeImageWidth divided by the 900 px image width;
        // a relative width of 450 gives 0.5.
        assertEquals(page.relativeImageWidth!! / 900.0, page.scaleFactorWidth!!, 1e-6)
        val saved = BitmapFactory.decodeFile(page.rawImagePath.path)
        assertEquals(900, saved.width)
        // the card now spans x 0.2..0.8 and y 0.15..0.85; corners top-left, bottom-left, bottom-right, top-right
        val expected = listOf(0.2f to 0.15f, 0.2f to 0.85f, 0.8f to 0.85f, 0.8f to 0.15f)
        page.detectedCorners!!.zip(expected).forEach { (corner, e) ->
            assertEquals(e.first, corner.x, 0.02f)
            assertEquals(e.second, corner.y, 0.02f)
        }
        val cropped = BitmapFactory.decodeFile(page.processedImagePath)
        // The card spans 0.6 of 900 px and 0.7 of 1200 px, so the crop should be about 540×840,
        // within 30 px either way.
        assertTrue(abs(cropped.width - 540) < 30 && abs(cropped.height - 840) < 30)
        assertLight(cropped, 10, 10)
        assertLight(cropped, cropped.width - 10, cropped.height - 10)
        // The Retake button is on the preview screen, so its presence shows that a single-mode
        // capture navigated there.
        compose.onNodeWithText("Retake").assertExists()

        // Writes the page with ObjectOutputStream and reads it back. The equality holds only if
        // the page class is Serializable and its equals compares the restored fields.
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(page) } }.toByteArray()
        assertEquals("the page survives serialization", page, ObjectInputStream(bytes.inputStream()).readObject())
    }

    @Test
    fun galleryPicksBecomeCroppedPages() {
        configure(ScanMode.BATCH)
        val activity = startScanner()
        val vm = viewModel(activity)
        // Two picks in batch mode; the second is 800×1000, so the pages differ in size.
        compose.pickFromGallery(activity, cardImage("a.jpg"), cardImage("b.jpg", width = 800, height = 1000))
        waitUntil { vm.capturedImages.value?.size == 2 && vm.capturedImages.value!!.all { it.processedImagePath != null } }
        val pages = vm.capturedImages.value!!
        assertNotEquals(pages[0].processedImagePath, pages[1].processedImagePath)
        // Page order follows pick order: a.jpg is expected 900 high and b.jpg 1000 high.
        assertEquals(listOf(900.0, 1000.0), pages.map { it.imageHeight })
        pages.forEach { assertLight(BitmapFactory.decodeFile(it.processedImagePath), 5, 5) }
        // Batch picks keep the scanner on screen and show the page count instead of navigating.
        compose.onNodeWithText("2 scanned · Next").assertExists() // batch mode stays on the scanner
    }

    @Test
    fun singleGalleryPickGoesToThePreview() {
        configure(ScanMode.SINGLE)
        val activity = startScanner()
        val vm = viewModel(activity)
        compose.pickFromGallery(activity, cardImage("single.jpg"))
        waitUntil { vm.capturedImages.value?.singleOrNull()?.processedImagePath != null }
        // In single mode, one processed pick moves on to the preview screen.
        compose.onNodeWithText("Retake").assertExists()
    }

    @Test
    fun steadyDocumentFramesCountDownToTheCapture() {
        configure(ScanMode.BATCH) { setAutoEnabled(true) }
        val activity = startScanner()
        val vm = viewModel(activity)
        // The overlay is attached at 400×600, the same size given to the analyzer below.
        val drawView = DrawView(activity).also { activity.addContentView(it, ViewGroup.LayoutParams(400, 600)) }
        val analyzer = vm.tfliteHelper.TfLiteAnalyzer(
            drawView, 400, 600, viewModel = vm, context = activity,
            screenHeight = 1920.0, screenWidth = 1080.0, navController = NavController(activity)
        )
        val noOverlayYet = FrameStandIn(cardBitmap(width = 640, height = 480))
        // An analyzer with no overlay must still close the frame. CameraX image analysis delivers
        // no further frames until the previous one is closed.
        vm.tfliteHelper.TfLiteAnalyzer(null, 400, 600, viewModel = vm, context = activity, screenHeight = 1920.0,
            screenWidth = 1080.0, navController = NavController(activity)).analyze(noOverlayYet)
        assertTrue("a skipped frame is still closed", noOverlayYet.closed)
        fun frame(bitmap: Bitmap) {
            analyzer.analyze(FrameStandIn(bitmap))
            // Idling the main looper runs work posted there, so the prompt state is current before
            // each assertion.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // A plain dark-grey frame holds no document, so the prompt stays at FINDING.
        frame(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) })
        assertEquals(CornerPointStatus.FINDING, vm.autoCapturePromptState.value)

        // Set before the document frames, because a steady document triggers takePicture through
        // the shadow.
        ShadowImageCapture.nextPhoto = cardImage("auto.jpg")
        val document = cardBitmap(width = 640, height = 480)
        frame(document)
        // The first frame showing the card moves the prompt to CAPTURING.
        assertEquals(CornerPointStatus.CAPTURING, vm.autoCapturePromptState.value)
        val end = System.currentTimeMillis() + 60_000
        // Keeps feeding the same frame until a page appears, bounded by 60 s of wall-clock time.
        while (vm.capturedImages.value.isNullOrEmpty() && System.currentTimeMillis() < end) frame(document)
        assertEquals("2.5 s of steady corners take the photo", 1, vm.capturedImages.value?.size)
        waitUntil { vm.capturedImages.value?.singleOrNull()?.processedImagePath != null }
        // After the auto-captured page is processed, the prompt reports DETECTED.
        assertEquals(CornerPointStatus.DETECTED, vm.autoCapturePromptState.value)
    }
}
