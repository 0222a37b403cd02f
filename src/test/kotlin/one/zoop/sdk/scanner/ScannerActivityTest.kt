/*
 * Checks how ScannerActivity opens and closes. With the camera permission it shows the camera
 * screen, and without it a screen that can ask again. Closing through the confirm dialog ends the
 * scan as a CLS_BTN failure.
 */
package one.zoop.sdk.scanner

import android.app.Activity
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import one.zoop.sdk.scanner.model.ScanMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.ScannerResult

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun grantedPermissionShowsTheScannerScreen() {
        configure(ScanMode.SINGLE)
        startScanner()
        // The camera screen is recognised by its Capture, Gallery and Close controls.
        compose.onNodeWithText("Capture").assertExists()
        compose.onNodeWithText("Gallery").assertExists()
        compose.onNodeWithContentDescription("Close").assertExists()
    }

    @Test
    fun deniedPermissionShowsAScreenThatAsksAgain() {
        configure(ScanMode.SINGLE)
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
        // Built directly rather than with startScanner, which would grant the permission. setup
        // makes the activity ask, and the denial is then fed back with the same request code.
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.onNodeWithText("Open settings").assertExists()
        compose.onNodeWithText("Allow camera").performClick()
        // A new request object means Allow camera asked the system again.
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun closeAndConfirmEndTheScanAsFailure() {
        configure(ScanMode.SINGLE)
        val activity = startScanner()
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("Exit Scan?").assertExists()
        compose.onNodeWithText("Yes").performClick()
        assertTrue(activity.isFinishing)
        // The activity finishes with RESULT_CANCELED and a Failure result carrying the close code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getSerializableExtra("scan_result") as ScannerResult
        assertEquals("CLS_BTN", result.errorCode)
        assertEquals("Failure", result.status)
    }
}
