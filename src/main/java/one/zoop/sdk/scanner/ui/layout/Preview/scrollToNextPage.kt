/*
 * Animates the pager forward one page, wrapping around, so with 3 pages, page 2 goes to page 0.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.PagerState

@OptIn(ExperimentalPagerApi::class)
suspend fun scrollToNextPage(pagerState: PagerState, totalPages: Int) {
    pagerState.animateScrollToPage((pagerState.currentPage + 1) % totalPages)
}
