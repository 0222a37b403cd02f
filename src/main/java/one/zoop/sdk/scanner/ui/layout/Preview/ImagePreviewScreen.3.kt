/*
 * Draws the preview screen's top bar: a white row holding a spacer, the view model's document name
 * and a round close button. The close button does not leave the screen itself; it only writes the
 * abort dialog into the view model's dialogContent state, so whatever observes that state decides
 * what appears. PreviewButton is the shared round icon button used for the close action.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.model.DialogContent
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

// Round icon button; the active state overrides the given icon color.
@Composable
fun PreviewButton(
    @DrawableRes icon: Int,
    onClick: () -> Unit,
    activeState: Boolean,
    iconColor: Color?,
    backgroundColor: Color?
) {
    // Clip comes before size and background, so the 40dp background is painted as a circle; a null
    // backgroundColor falls back to colorPrimary.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .clip(CircleShape)
            .size(40.dp)
            .background(backgroundColor ?: colorResource(id = R.color.colorPrimary))
    ) {
        // This parses as if (activeState) activeColor else (iconColor ?: Color.White), so a null
        // iconColor gives white only when the button is inactive.
        val tint = if (activeState) colorResource(R.color.scannerActiveIconColor) else iconColor ?: Color.White
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            tint = tint,
        )
    }
}

@Composable
fun TopAppBar(
    viewModel: CameraViewModel,
    navController: NavHostController
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 16.dp, top = 32.dp, end = 16.dp, bottom = 10.dp)
    ) {
        // Under SpaceBetween the title sits midway between this 36dp spacer and the 40dp close
        // button, so it lands about 2dp left of the true center.
        Spacer(modifier = Modifier.width(36.dp))

        Text(
            text = viewModel.documentName,
            color = Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.W600,
            style = MaterialTheme.typography.titleMedium
        )

        // Passing activeState = false keeps the resource-based icon color in effect, and the click
        // only sets AbortScaDialog without navigating.
        PreviewButton(
            icon = R.drawable.ic_close,
            onClick = {
                viewModel.dialogContent.value = DialogContent.AbortScaDialog
            },
            activeState = false,
            iconColor = Color(ContextCompat.getColor(LocalContext.current, R.color.appBarBackButtonColor)),
            backgroundColor = Color(
                ContextCompat.getColor(
                    LocalContext.current,
                    R.color.cSelectedPreviewColor
                )
            )
        )
    }
}
