/*
 * Suspends for one second, then enables the gallery button by setting its state to true.
 */
package one.zoop.sdk.scanner.ui.layout.Scanner

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun enableGalleryButtonAfterDelay(isGalleryButtonEnabled: MutableState<Boolean>) {
    delay(1000)
    isGalleryButtonEnabled.value = true
}
