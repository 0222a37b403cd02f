/*
 * Robolectric tests for three areas. They check corner detection and perspective cropping through
 * CameraViewModel.reRunInference, and PointsManipulation's rules for dragging crop corners. They
 * also cover EncryptionUtil's password round trips and its results on a wrong password or a
 * missing file. Test images are drawn with Canvas, so the expected corners are known exactly and
 * compared as fractions of the image size.
 */
package one.zoop.sdk.scanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.net.Uri
import one.zoop.sdk.scanner.ui.core.components.crop_handler.PointsManipulation
import one.zoop.sdk.scanner.utils.EncryptionUtil
import one.zoop.sdk.scanner.viewmodel.CameraViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CornerDetectionTest {
    /**
     * Saves the bitmap as a quality-95 JPEG in the cache and runs reRunInference on it. It then
     * waits until the callback delivers the corners and the cropped file's path.
     */
    private fun detect(bitmap: Bitmap): Pair<List<PointF>, String> {
        val file = File(app.cacheDir, "page.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
        var result: Pair<List<PointF>, String>? = null
        CameraViewModel(app).reRunInference(Uri.fromFile(file), bitmap, app, null) { corners, path -> result = corners to path }
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun skewedCardIsFoundAndCroppedWithPerspective() {
        val bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(25, 25, 30)) }
        // A skewed light quad on a near-black ground, with corners at (300,150), (900,220),
        // (960,760) and (240,700).
        val quad = Path().apply { moveTo(300f, 150f); lineTo(900f, 220f); lineTo(960f, 760f); lineTo(240f, 700f); close() }
        Canvas(bitmap).drawPath(quad, Paint().apply { color = Color.rgb(240, 240, 235) })
        val (corners, croppedPath) = detect(bitmap)

        // top-left, bottom-left, bottom-right, top-right as fractions of the image
        val expected = listOf(300f to 150f, 240f to 700f, 960f to 760f, 900f to 220f)
        corners.zip(expected).forEach { (c, e) ->
            assertEquals(e.first / 1200, c.x, 0.02f)
            assertEquals(e.second / 900, c.y, 0.02f)
        }
        // warped so the card fills the crop: even its corners are card, not ground
        val cropped = BitmapFactory.decodeFile(croppedPath)
        // Points 12 px in from each crop corner must be light. A plain bounding-box crop of
        // 240..960 by 150..760 would put dark ground there, such as at (240,150), so only a
        // perspective warp passes.
        for ((x, y) in listOf(12 to 12, cropped.width - 12 to 12, 12 to cropped.height - 12, cropped.width - 12 to cropped.height - 12)) {
            assertTrue("card at $x,$y", Color.red(cropped.getPixel(x, y)) > 180)
        }
    }

    @Test
    fun emptyImageFallsBackToTheDefaultCorners() {
        val (corners, croppedPath) = detect(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) })
        // With nothing to detect, the corners fall back to fixed fractions. On 1000×800 these are
        // x 100 and 900 and y 100 and 700, a 100 px margin on every side.
        assertEquals(listOf(PointF(0.1f, 0.125f), PointF(0.1f, 0.875f), PointF(0.9f, 0.875f), PointF(0.9f, 0.125f)), corners)
        // A crop file is still written for the fallback corners.
        assertTrue(File(croppedPath).exists())
    }

    @Test
    fun cropCornerMovesThatFoldTheShapeAreRejected() {
        // top-left, bottom-left, bottom-right, top-right, in pixels of the crop overlay
        val corners = arrayOf(PointF(100f, 100f), PointF(100f, 700f), PointF(600f, 700f), PointF(600f, 100f))
        // Moving top-left to (150,160) keeps it inside the 500×600 rectangle, so the move is
        // valid.
        assertTrue(PointsManipulation.isValidMove(0, corners, PointF(150f, 160f)))
        // (120,620) lies within 20 px across and 80 px up of bottom-left at (100,700), and is
        // rejected.
        assertFalse("too close to a neighbour", PointsManipulation.isValidMove(0, corners, PointF(120f, 620f)))
        assertFalse("past the opposite corner", PointsManipulation.isValidMove(0, corners, PointF(650f, 750f)))
        // Slot 0 is null because it belongs to the corner being moved; index 0 and the 700×700
        // bounds are passed alongside it.
        val others = arrayOf<PointF?>(null, corners[1], corners[2], corners[3])
        assertTrue("corner 0 clear of its neighbours", PointsManipulation.calculateLimit(PointF(150f, 160f), others, 0, 700f, 700f))
        // An x of 620 is beyond top-right's x of 600, so corner 0 would cross corner 3.
        assertFalse("corner 0 past corner 3", PointsManipulation.calculateLimit(PointF(620f, 160f), others, 0, 700f, 700f))
    }

    @Test
    fun encryptionRoundTripsWithOnePassword() {
        val util = EncryptionUtil()
        // toByte wraps, so the 1000 bytes run 0..127 then -128..-1 and repeat.
        val plain = File(app.cacheDir, "plain.bin").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        val sealed = File(app.cacheDir, "sealed.enc")
        val opened = File(app.cacheDir, "opened.bin")
        assertTrue(util.encryptFile("pass-1", plain.path, sealed.path))
        // The file, stream, ByteBuffer and string decryption paths must each return the original
        // data.
        assertTrue(util.decryptFile("pass-1", sealed.path, opened.path))
        assertArrayEquals(plain.readBytes(), opened.readBytes())
        val stream = ByteArrayOutputStream()
        assertTrue(util.decryptFileAsStream("pass-1", sealed.path, stream))
        assertArrayEquals(plain.readBytes(), stream.toByteArray())
        val buffer = util.decryptStreamAsByteBuffer("pass-1", sealed.inputStream())!!
        assertArrayEquals(plain.readBytes(), ByteArray(buffer.remaining()).also { buffer.get(it) })
        assertEquals("secret text", util.decryptString(util.encryptString("secret text", "pass-1")!!, "pass-1"))

        // Deleted first, so the exists checks below concern only the failing calls.
        opened.delete()
        // A wrong password yields false and leaves no output file behind, as does a missing input
        // file below.
        assertFalse(util.decryptFile("pass-2", sealed.path, opened.path))
        assertFalse("no partial output is left", opened.exists())
        assertFalse(util.decryptFile("pass-1", File(app.cacheDir, "missing.enc").path, opened.path))
        assertFalse(opened.exists())
        // The ByteBuffer and string variants report a wrong password by returning null instead of
        // false.
        assertNull(util.decryptStreamAsByteBuffer("pass-2", sealed.inputStream()))
        assertNull(util.decryptString(util.encryptString("secret text", "pass-1")!!, "pass-2"))
    }
}
