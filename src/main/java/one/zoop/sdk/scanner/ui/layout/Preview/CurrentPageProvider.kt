/*
 * Wraps a pager state as a no-argument function that returns the page currently shown, read fresh
 * on each call.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import com.google.accompanist.pager.PagerState

class CurrentPageProvider(private val pagerState: PagerState) : () -> Int {
    override operator fun invoke(): Int = pagerState.currentPage
}
