/*
 * Sets up the scanner the way the tests need it. A config is stored through ScannerConfigManager,
 * and ScannerActivity is launched with the camera permission granted. Card photos are drawn as
 * JPEG files and fed back as the gallery picker's result. waitUntil pumps the main looper so
 * asynchronous page work can settle. The tests store the config before they start the scanner.
 */
package one.zoop.sdk.scanner

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import one.zoop.sdk.scanner.model.ScanMode
import one.zoop.sdk.scanner.model.ScannerConfigBuilder
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper until the condition holds, letting background work finish meanwhile. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The deadline is wall-clock time. Each pass advances the main looper by 50 ms and sleeps 20
    // ms so background threads can progress. The condition is first checked after one idle, and a
    // miss past the deadline throws IllegalStateException.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/**
 * edit runs after setMode, so it can change the mode too.
 */
fun configure(mode: ScanMode, edit: ScannerConfigBuilder.() -> Unit = {}) =
    ScannerConfigManager.setConfig(ScannerConfigBuilder(app).setMode(mode).apply(edit).build())

/** Starts ScannerActivity with the camera permission granted, as DefaultScannerLauncher would. */
fun startScanner(): ScannerActivity {
    // The permission is granted before the activity is built, so its permission check finds the
    // camera allowed.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    return Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
}

/** A light card with the given lines of text on a dark ground, written as a JPEG. */
fun cardImage(name: String, lines: List<String> = emptyList(), width: Int = 1200, height: Int = 900): File {
    val bitmap = cardBitmap(lines, width, height)
    return File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
}

fun cardBitmap(lines: List<String> = emptyList(), width: Int = 1200, height: Int = 900): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(20, 20, 25))
    canvas.drawRect(width * 0.15f, height * 0.2f, width * 0.85f, height * 0.8f, Paint().apply { color = Color.rgb(235, 235, 230) })
    val text = Paint().apply { color = Color.BLACK; textSize = 44f; isAntiAlias = true }
    // Lines start at 20% of the width and step down 70 px each, so at 900 px high the first sits
    // at y 340 and the second at 410.
    lines.forEachIndexed { i, line -> canvas.drawText(line, width * 0.2f, height * 0.3f + 70f * (i + 1), text) }
    return bitmap
}

/** Picks the files through the scanner's gallery button, the system picker answering. */
fun ComposeTestRule.pickFromGallery(activity: ScannerActivity, vararg files: File) {
    mainClock.advanceTimeBy(1_100) // the gallery button is enabled after a second
    onNodeWithText("Gallery").assertIsEnabled()
    onNodeWithText("Gallery").performClick()
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
    // The first file goes in data and every file in clipData, so both a single and a multiple pick
    // can be read. An empty files list fails on first().
    val uris = files.map { Uri.fromFile(it) }
    val answer = Intent().apply {
        data = uris.first()
        clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer)
}
