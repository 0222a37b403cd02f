/*
 * Builds two Compose pieces of the scan preview screen: a slider that steps a shared PagerState
 * backward or forward and labels the current page, and a header row of four tappable tiles. The
 * slider takes a 1-based page number and the page count from its caller, and launches page moves
 * in a coroutine scope tied to the composition. The header keeps its own flag for showing a filter
 * and rotation bottom sheet, and hands add, delete, info, filter and rotate actions to callbacks.
 * The delete and info tiles read page state from ScannerDocumentManager, not from the document
 * parameter. Both pieces check ScannerConfigManager for ID-card mode.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.accompanist.pager.PagerState
import kotlinx.coroutines.launch
import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.utils.ScannerConfigManager

// Slider control that moves between preview pages and shows the page label.
@Composable
fun ImageSliderControl(
    currentPageNumber: Int,
    totalPages: Int,
    pagerState: PagerState
) {
    // moveBack and moveForward run inside coroutines launched from this scope, which is cancelled
    // when the slider leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(ContextCompat.getColor(context, R.color.cSelectedPreviewColor))),
        contentAlignment = Alignment.Center
    ) {
        // A null config counts as not ID-card, because `?.isIdCard == true` is false for null, so
        // the corner radius falls back to 16.dp. In ID-card mode the 50.dp radius rounds the row
        // into a pill.
        val config = ScannerConfigManager.getConfig()
        Row(
            modifier = Modifier
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp)
                .background(
                    color = Color(
                        ContextCompat.getColor(
                            context,
                            R.color.secondaryGrey
                        )
                    ), shape = RoundedCornerShape(
                        if (config?.isIdCard == true) 50.dp else 16.dp
                    )
                )
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Page numbers are 1-based, so the back arrow is disabled only on the first page. For
            // example, on page 1 of 3 back is disabled and forward is enabled.
            IconButton(
                onClick = {
                    coroutineScope.launch {
                        moveBack(pagerState, totalPages)
                    }
                },
                modifier = Modifier.size(20.dp),
                enabled = currentPageNumber != 1
            ) {
                // The tint uses the same test as `enabled`, so the arrow looks greyed out exactly
                // when it ignores taps.
                Icon(
                    painterResource(id = R.drawable.backward_arrow),
                    contentDescription = "backward_arrow",
                    modifier = Modifier
                        .width(8.dp)
                        .height(16.dp),
                    if (currentPageNumber != 1) colorResource(id = R.color.EnabledArrowKeyColor) else colorResource(
                        id = R.color.disabledArrowKeyColor
                    )


                )
            }

            // In ID-card mode only page 1 is labelled "Front Side", and every later page is
            // labelled "Back Side". Otherwise a counter such as "2/5" is shown.
            if (ScannerConfigManager.getConfig()?.isIdCard == true) {
                Text(
                    text = if (currentPageNumber == 1) "Front Side" else "Back Side",
                    color = Color.Black,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            } else {
                Text(
                    text = "$currentPageNumber/$totalPages",
                    color = Color(ContextCompat.getColor(context, R.color.colorPrimary)),
                    fontSize = 12.sp
                )
            }
            // Forward is disabled when the current page equals the total. With a single page, both
            // arrows end up disabled.
            IconButton(
                onClick = {
                    coroutineScope.launch {
                        moveForward(pagerState, totalPages)
                    }
                },
                modifier = Modifier.size(20.dp), enabled = currentPageNumber != totalPages
            ) {
                Icon(
                    painterResource(id = R.drawable.forward_arrow),
                    contentDescription = "forward_arrow",
                    modifier = Modifier
                        .width(8.dp)
                        .height(16.dp),
                    if (currentPageNumber != totalPages) colorResource(id = R.color.EnabledArrowKeyColor) else colorResource(
                        id = R.color.disabledArrowKeyColor
                    )
                )


            }
        }
    }
}

/**
 * Lays out a row of four equal tiles for settings, add, delete and info. The settings tile also
 * drives a modal sheet for filters and rotation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionHeader(
    totalScannedPages: Int,
    onAddPageClick: () -> Unit,
    onDeletePageClicked: (Int) -> Unit,
    onMoreInfoClicked: () -> Unit,
    onApplyFilter: (FilterTypeForWrapper) -> Unit,
    onRotate: (Float) -> Unit,
    document: Document,
) {
    // Kept with remember, so the sheet's open state survives recomposition but not recreation of
    // the activity.
    val isShowBottomSheet = remember { mutableStateOf(false) }

    // skipPartiallyExpanded is true, so the sheet opens straight to its full height with no
    // half-open stop.
    val bottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    // The sheet exists in composition only while the flag is true. Both the dismiss request and
    // the sheet's own onDismiss clear the flag, which removes it again.
    if (isShowBottomSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { isShowBottomSheet.value = false },
            containerColor = Color.White,
            sheetState = bottomSheetState,
        ) {
            // The rotate value from the sheet is multiplied by 90 and negated before being passed
            // up. For example, 1 becomes -90f and 3 becomes -270f.
            FilterAndRotationbottomSheetView(
                onDismiss = { isShowBottomSheet.value = false },
                onApplyFilter = onApplyFilter, onRotate = {
                    onRotate(-(it * 90))
                })
        }
    }

    // SpaceBetween pushes the first and last tiles to the padded edges and spreads the four fixed
    // 100.dp tiles evenly between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Tapping this tile only sets the flag, and the sheet above appears on the next
        // composition.
        Box(
            modifier = Modifier
                .width(100.dp)
                .height(100.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable { isShowBottomSheet.value = true }


        ) {

            Image(
                painter = painterResource(id =R.drawable.ic_settings_header ),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(3.dp)
                    .clip(RoundedCornerShape(16.dp)),

                contentScale = ContentScale.Fill
            )
        }

        Box(
            modifier = Modifier
                .width(100.dp)
                .height(100.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable { onAddPageClick() }


        ) {

            Image(
                painterResource(id = R.drawable.add_document),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(3.dp)
                    .clip(RoundedCornerShape(16.dp))

                , contentScale = ContentScale.Fill
            )
        }


        // Tapping delete does nothing while the document has no transformed pages, so
        // onDeletePageClicked is never called on an empty document.
        Box(
            modifier = Modifier
                .width(100.dp)
                .height(100.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable {
                    // The check and the index both come from ScannerDocumentManager's document,
                    // not from the `document` parameter.
                    if (ScannerDocumentManager.getDocument()
                            .getTransformedPages().isNotEmpty()
                    )
                        // Passes the manager's currentPage as the page to delete. The shown code
                        // does not check that this index lies within the transformed pages.
                        onDeletePageClicked(
                            ScannerDocumentManager.getDocument().currentPage
                        )
                }

        ) {
            Image(
                painterResource(id = R.drawable.delete_document),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(3.dp)
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Fill
            )
        }

        // The info tile accepts taps only when originalPages is non-empty. Its state is read while
        // composing, so it changes only when this composable recomposes.
        Box(
            modifier = Modifier
                .width(100.dp)
                .height(100.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable(enabled = ScannerDocumentManager.getDocument().originalPages.size > 0) {
                    onMoreInfoClicked()
                }
        ) {
            // `size <= 0` is the exact opposite of the `> 0` test that enables the click, so the
            // disabled artwork shows precisely when taps are ignored.
            Image(
                painter = painterResource(
                    id = if (ScannerDocumentManager.getDocument().originalPages.size <= 0) R.drawable.more_info_document_disable
                    else
                        R.drawable.more_info_document
                ),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(3.dp)
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Fill
            )
        }
    }
}
