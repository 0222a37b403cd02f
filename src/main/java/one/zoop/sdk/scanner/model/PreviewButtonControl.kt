package one.zoop.sdk.scanner.model

import androidx.annotation.DrawableRes

/**
 * Represents the state of a button control in the preview UI.
 *
 * This data class holds information about whether a button is a toggle,
 * its current toggle state, and its visual and identification properties.
 *
 * @property id Identifier for the button.
 *
 * @property name The name or label of the button.
 *
 * @property iconRes The resource ID of the drawable icon associated
 * with the button.
 *
 * @property isToggle Indicates whether the button is a toggle button.
 *
 * @property currentToggleState The current state of the toggle button,
 * or null if unset.
 */
data class PreviewButtonControl(
    val id : Int,
    val name : String,
    @DrawableRes val iconRes : Int,
    var isToggle : Boolean,
    var currentToggleState : Boolean?
)
