/*
 * Holds one float radius constant, fixed at compile time, for the crop-handler package.
 */
package one.zoop.sdk.scanner.ui.core.components.crop_handler

internal object DrawViewConst {

    const val BLUE_CIRCLE_RADIUS = 15f
}
