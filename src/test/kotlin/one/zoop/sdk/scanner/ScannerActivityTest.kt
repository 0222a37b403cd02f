package one.zoop.sdk.scanner

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import one.zoop.sdk.scanner.model.ScanMode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun grantedPermissionShowsTheScannerScreen() {
        configure(ScanMode.SINGLE)
        startScanner()
        compose.onNodeWithText("Capture").assertExists()
        compose.onNodeWithText("Gallery").assertExists()
    }
}
