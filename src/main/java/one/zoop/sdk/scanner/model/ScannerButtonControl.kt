/*
 * Pairs a string id with a drawable resource id for one scanner button icon.
 */
package one.zoop.sdk.scanner.model

import androidx.annotation.DrawableRes

data class ScannerButtonControl(
    val id: String,
    @DrawableRes val iconRes: Int,
)
