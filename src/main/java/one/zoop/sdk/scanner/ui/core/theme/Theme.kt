/*
 * Wraps the content in MaterialTheme with Material3's default dark or light colour scheme, chosen
 * by darkTheme, which defaults to the system setting. It also applies the shared Typography and
 * default Shapes.
 */
package one.zoop.sdk.scanner.ui.core.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun CameraXComposeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme()

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes(),
        typography = Typography,
        content = content
    )
}
