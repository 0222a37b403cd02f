/*
 * A button's id, plus mutable enabled and toggle flags. Equality compares all three fields.
 */
package one.zoop.sdk.scanner.model

data class ButtonState(
    val id: String,
    var isEnabled: Boolean,
    var isToggle: Boolean,
)
