/*
 * Provides a points-updated callback that ignores both arrays it receives.
 */
package one.zoop.sdk.scanner.ui.core.components.crop_handler

import android.graphics.PointF

private object PreviewDrawViewHandler : (Array<PointF>, Array<PointF>) -> Unit {
    override fun invoke(originalPoints: Array<PointF>, reversedPoints: Array<PointF>) {
        // Do nothing here
    }
}
