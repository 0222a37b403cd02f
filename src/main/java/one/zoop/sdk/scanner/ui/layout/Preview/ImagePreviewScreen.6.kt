/*
 * Supplies two Compose helpers for the image preview. One is a primary button that swaps its label
 * for a spinner while loading. The other computes the size that fits an image inside the full
 * screen width and 65% of the screen height, taking rotation into account. The button takes its
 * spinner color from the scanner config and falls back to a color resource when no config is set.
 * The size helper returns a list holding width, then height, in dp.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import android.content.res.Configuration
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.utils.ScannerConfigManager

/**
 * Clicks are ignored while isLoading is true, so a caller can keep the button enabled and still
 * avoid repeated submissions.
 */
@Composable
fun PrimaryButton(
    backgroundColor: Color,
    contentColor: Color,
    buttonText: String,
    onClick: () -> Unit,
    isLoading: Boolean
) {
    val configuration = LocalConfiguration.current
    // getConfig may return null, which is why the spinner color below is chosen through a
    // null-safe let.
    val config = ScannerConfigManager.getConfig()
    val context = LocalContext.current
    Button(
        onClick = {
            if (!isLoading) onClick()
        }, // Don't trigger onClick when loading
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier.width((configuration.screenWidthDp * 0.4).dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = backgroundColor,
            contentColor = contentColor
        ),
        contentPadding = PaddingValues(
            start = 0.dp,
            top = 16.dp,
            end = 0.dp,
            bottom = 16.dp
        )
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The Box keeps the spinner and the text centered in the same slot, so only the
            // content changes between states.
            if (isLoading) {
                // Show loading indicator
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = config?.let { Color(it.primaryTextColor) } ?: Color(
                        ContextCompat.getColor(
                            context,
                            R.color.textColorPrimary
                        )
                    ),
                    strokeWidth = 2.dp
                )
            } else {
                // Show button text
                Text(
                    text = buttonText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.W800,
                    style = MaterialTheme.typography.displayMedium
                )
            }
        }
    }
}

/**
 * Any angle other than exactly 0f or 180f takes the swapped branch, including 360f or -180f.
 */
@Composable
fun adjustForRotation2(
    rotationAngle: Float,
    imageWidth: Float,
    imageHeight: Float,
    configuration: Configuration
): List<Float> {
    val screenWidth = configuration.screenWidthDp.toFloat()
    // Only 65% of the screen height counts as available space, so an 800dp screen leaves 520dp.
    val screenHeight = (configuration.screenHeightDp * 0.65).toFloat()

    val imageAspectRatio = imageWidth / imageHeight

    return if (rotationAngle == 0f || rotationAngle == 180f) {
        // For example, a 400x800dp screen (520dp usable) and a 1000x500 image give a ratio of 2,
        // and 0.77 > 2 is false. The width branch then gives 400x200.
        if (screenWidth / screenHeight > imageAspectRatio) {
            // Fit the image to the available height
            val adjustedHeight = screenHeight
            val adjustedWidth = adjustedHeight * imageAspectRatio
            listOf(adjustedWidth, adjustedHeight)
        } else {
            // Fit the image to the available width
            val adjustedWidth = screenWidth
            val adjustedHeight = adjustedWidth / imageAspectRatio
            listOf(adjustedWidth, adjustedHeight)
        }
    } else {
        // Any other rotation swaps the roles of the screen width and height
        if (screenHeight / screenWidth > imageAspectRatio) {
            val adjustedHeight = screenWidth
            val adjustedWidth = screenWidth * imageAspectRatio
            listOf(adjustedWidth, adjustedHeight)
        } else {
            val adjustedWidth = screenHeight
            val adjustedHeight = screenHeight / imageAspectRatio
            listOf(adjustedWidth, adjustedHeight)
        }
    }
}
