/*
 * Passes the current page's raw image path, its size and the crop corners to the draw view's view
 * model to start a crop.
 */
package one.zoop.sdk.scanner.ui.core.components.crop_handler

import android.graphics.PointF
import one.zoop.sdk.scanner.model.ScannedPage

/**
 * imageHeight and imageWidth must be set, because !! throws on null. Height is passed before
 * width.
 */
suspend fun cropTargetPath(
    drawView: DrawView,
    currentScannedPage: ScannedPage,
    reversedPoints: Array<PointF>,
) = drawView.viewModel.initiateCrop(
    currentScannedPage.rawImagePath,
    currentScannedPage.imageHeight!!,
    currentScannedPage.imageWidth!!,
    reversedPoints,
    drawView.context
)
