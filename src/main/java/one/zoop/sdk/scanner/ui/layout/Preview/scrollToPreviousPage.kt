package one.zoop.sdk.scanner.ui.layout.Preview

import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.PagerState

/**
 * The added totalPages keeps the operand non-negative: page 0 of 4 gives (0 - 1 + 4) % 4 = 3. Zero
 * totalPages throws.
 */
@OptIn(ExperimentalPagerApi::class)
suspend fun scrollToPreviousPage(pagerState: PagerState, totalPages: Int) {
    // Wraps around to the last page when on the first one
    pagerState.animateScrollToPage((pagerState.currentPage - 1 + totalPages) % totalPages)
}
