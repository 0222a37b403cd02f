/*
 * A callback that rotates the page the pager is showing by 90 degrees. The page index is read when
 * the action runs, not when it is built.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import com.google.accompanist.pager.PagerState

import one.zoop.sdk.scanner.viewmodel.CameraViewModel

class RotatePageAction(private val viewModel: CameraViewModel, private val pagerState: PagerState) :
    () -> Unit {
    override operator fun invoke() {
        viewModel.rotateScannedPage(90f, pagerState.currentPage)
    }
}
