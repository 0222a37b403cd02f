/*
 * Shows two buttons in a row under the previewed image. Retake records the displayed image's index
 * in the view model, sets its retake flag and then pops the back stack, so both values are set
 * before navigation leaves this screen. Proceed hands off to the view model's save callback.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

// Row of "Retake" / "Proceed" buttons shown below the previewed image.
@Composable
fun ImageOperationCTAs(
    navController: NavHostController,
    viewModel: CameraViewModel,
    modifier: Modifier,
    currentImageDisplayedIndex: MutableIntState,
) {
    // Read once per composition and may be null, so each colour below falls back to an app colour
    // resource.
    val scannerConfig = ScannerConfigManager.config
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top,
    ) {

        // Retake has a transparent background, with its label in the configured primary colour or
        // colorPrimary.
        PrimaryButton(
            backgroundColor = Color.Transparent,
            contentColor = if (scannerConfig?.primaryColor != null) {
                // The smart cast to non-null works because scannerConfig is a local val checked
                // just above.
                Color(scannerConfig.primaryColor)
            } else {
                Color(
                    ContextCompat.getColor(LocalContext.current, R.color.colorPrimary)
                )
            },
            buttonText = "Retake",
            onClick = {
                viewModel.indexToReplace = currentImageDisplayedIndex.intValue

                viewModel.retakeValue = true

                navController.popBackStack()
            },
            isLoading = false,
        )

        // Proceed passes an empty lambda to saveBtnCallback and does no navigation of its own
        // here.
        PrimaryButton(
            backgroundColor = Color(ScannerConfigManager.config!!.primaryColor),
            contentColor = if (scannerConfig?.primaryTextColor != null) {
                Color(scannerConfig.primaryTextColor)
            } else {
                Color(
                    ContextCompat.getColor(LocalContext.current, R.color.textColorPrimary)
                )
            },
            buttonText = "Proceed",
            onClick = {
                viewModel.saveBtnCallback { }
            },
            isLoading = false,
        )
    }
}
