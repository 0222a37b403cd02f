/*
 * Shows the captured scan pages in a swipeable pager, with a crop toggle, action buttons and
 * confirmation dialogs driven by the view model. The view model's captured images feed the slider.
 * The pager state is shared by the slider, the page counter and the button click handler. A page
 * index, updated from the pager, is passed to the edit action and the bottom actions. A list of
 * button descriptors is built once: its first entry is the crop toggle, which both the back
 * handler and the slider read. The view model's dialog content decides which dialog, if any, is
 * shown.
 */
package one.zoop.sdk.scanner.ui.layout.Preview

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.rememberPagerState
import kotlinx.coroutines.flow.distinctUntilChanged
import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.model.DialogContent
import one.zoop.sdk.scanner.model.PreviewButtonControl
import one.zoop.sdk.scanner.ui.core.components.CropDialog
import one.zoop.sdk.scanner.ui.core.components.ExitScanDialog
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

@OptIn(ExperimentalPagerApi::class)
@Composable
fun ImagePreviewScreen(
    viewModel: CameraViewModel,
    navController: NavHostController
) {
        // Mutable state list of button descriptors. Replacing an entry, rather than changing it in
        // place, is what makes the row, the slider and the back handler recompose. Index 0 is
        // always the crop toggle, because the effect below adds it first.
        var buttonControlRow = remember { mutableStateListOf<PreviewButtonControl>() }
        val pagerState = rememberPagerState(initialPage = 0)
        // Zero-based index of the page the pager is showing. It is shown to the user one higher,
        // and the edit action and the bottom actions read it.
        val currentImageDisplayedIndex = remember {  mutableIntStateOf(0) }
        // Starts as an empty list, so the first composition has no pages until the live data
        // emits.
        val scannedPages by viewModel.capturedImages.observeAsState(emptyList())

        // Get the ID card configuration state
        val config = ScannerConfigManager.getConfig()
        // A missing config counts as not an ID card, so the Add and Delete buttons are included.
        val isIdCard = config?.isIdCard() ?: false

        // Keyed on the remembered list instance, which never changes, so this runs when the screen
        // enters composition. The clear stops a rerun from adding duplicates. Buttons are added in
        // the order Crop (id 1), Rotate (3), Add (6), Delete (5), so ID cards get only Crop and
        // Rotate.
        LaunchedEffect(buttonControlRow) {
            buttonControlRow.clear()
            // Crop starts toggled on, so the slider opens in crop mode.
            buttonControlRow.add(
                PreviewButtonControl(
                    id = 1,
                    label = "Crop",
                    iconResId = R.drawable.crop_preview,
                    isToggle = true,
                    currentToggleState = true,
                )
            )
            buttonControlRow.add(
                PreviewButtonControl(
                    id = 3,
                    label = "Rotate",
                    iconResId = R.drawable.rotate_preview,
                    isToggle = false,
                    currentToggleState = null
                )
            )
            if (!isIdCard) {
                buttonControlRow.add(
                    PreviewButtonControl(
                        id = 6,
                        label = "Add",
                        iconResId = R.drawable.add_document_preview,
                        isToggle = false,
                        currentToggleState = null
                    )
                )
            }

            if (!isIdCard) {
                buttonControlRow.add(
                    PreviewButtonControl(
                        id = 5,
                        label = "Delete",
                        iconResId = R.drawable.delete_preview,
                        isToggle = false,
                        currentToggleState = null
                    )
                )
            }
        }


        // Leave the crop toggle state on back, otherwise navigate back
        BackHandler {
            // The first back press with crop on only turns it off. A second press, with crop now
            // off, pops the screen. Rotate is never a toggle, so only Crop at index 0 matters
            // here.
            if ( buttonControlRow[0].isToggle && buttonControlRow[0].currentToggleState == true) {
                buttonControlRow[0] = buttonControlRow[0].copy(currentToggleState = false)
            }
            else{
                navController.popBackStack()
            }
        }

            // Scroll to the page being replaced or to the last page, then track the displayed page
            LaunchedEffect(pagerState) {
                // A pending replacement index opens the pager on that page. Otherwise it opens on
                // the last page: with 4 pages it scrolls to index 3. The zero check avoids
                // scrolling to index -1 when there are no pages.
                if (viewModel.indexToReplace != null) {
                    pagerState.scrollToPage(viewModel.indexToReplace!!)
                } else {
                    if (pagerState.pageCount != 0) {
                        pagerState.scrollToPage(pagerState.pageCount - 1)
                    }
                }
                // The collect call suspends for as long as the effect lives, so it must come after
                // the initial scroll. Repeated values of the same page are dropped before the
                // index is written.
                snapshotFlow { pagerState.currentPage }
                    .distinctUntilChanged()
                    .collect { pageIndex ->
                        currentImageDisplayedIndex.intValue = pageIndex
                    }
            }

            Scaffold(
                containerColor = colorResource(R.color.white),
                ) { paddingValues ->
                Column(
                    modifier = Modifier
                        .padding(paddingValues)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // At most one dialog is shown at a time. Null or any other value shows none,
                    // and each dialog's callbacks send the choice back to the view model.
                    when (viewModel.dialogContent.value) {
                        is DialogContent.AbortScaDialog -> {
                            ExitScanDialog(
                                onConfirm = { abortScanConfirm(viewModel) },
                                onDismiss = { abortScanDismiss(viewModel) },
                                dialogTitle = "Exit Scan?",
                                dialogText = "Your changes will not be saved. Are you sure you wish to exit?"
                            )
                        }
                        is DialogContent.ExitPreviewDialog -> {
                            ExitScanDialog(
                                onConfirm = { deleteScanConfirm(viewModel) },
                                onDismiss = { deleteScanDismiss(viewModel, navController) },
                                dialogTitle = "Delete Scan?",
                                dialogText = "Are you sure?"
                            )
                        }

                        is DialogContent.CropInfoDialog -> {
                            CropDialog(
                                onDismiss = { cropDialogDismiss(viewModel) }
                            )
                        }

                        is DialogContent.DeletePageDialog -> {
                            ExitScanDialog(
                                onConfirm = { deletePageConfirm(viewModel) },
                                onDismiss = { deletePageDismiss(viewModel, navController) },
                                dialogTitle = "Delete Scan?",
                                dialogText = "Are you sure?"
                            )
                        }

                        null -> {}

                        else -> {}
                    }

                    TopAppBar(viewModel, navController)

                    // The banner's colors are read from resources through the current context on
                    // each composition.
                    val context = LocalContext.current
                    Text(
                        text = "Please ensure scans are not blurry.",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier
                            .background(Color(ContextCompat.getColor(context, R.color.cSelectedPreviewColor)))
                            .padding(vertical = 10.dp)
                            .fillMaxWidth(),
                        color = Color(ContextCompat.getColor(context, R.color.disabledArrowKeyColor)),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )



                    // Weight 1 lets the slider take the height left over after the fixed banner,
                    // page control, button row and spacers.
                    val imageSliderScreenModifier = Modifier
                        .weight(1f)

                    // Remembered float state starting at 0.7, passed by position to the slider, so
                    // its value survives recomposition.
                    val state = remember { mutableFloatStateOf(0.7f) }
                    // The emptiness check matters because the button list is filled only after the
                    // first composition. Until then crop counts as off.
                    ImageSliderScreen(
                        pages = scannedPages,
                        viewModel = viewModel,
                        isToggled = buttonControlRow.isNotEmpty() && buttonControlRow[0].currentToggleState == true,
                        pagerState = pagerState,
                        state,
                        modifier =  imageSliderScreenModifier,
                    )
                    // The counter is one-based: pager index 0 displays as page 1.
                    ImageSliderControl(
                        totalPages = if (scannedPages.isEmpty()) 0 else scannedPages.size,
                        pagerState = pagerState,
                        currentPageNumber = currentImageDisplayedIndex.intValue + 1
                    )



                    // ID cards have only two buttons, so they are centered. Otherwise the four
                    // buttons are spaced around the row.
                    val arrangementValue = if (ScannerConfigManager.getConfig()?.isIdCard() == true) {
                        Arrangement.Center
                    } else {
                        Arrangement.SpaceAround
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, top = 21.dp, end = 24.dp)
                            .wrapContentHeight(),
                        horizontalArrangement = arrangementValue,
                        verticalAlignment = Alignment.Top
                    ) {

                        // While a delete is in progress, the Delete button (id 5) is disabled.
                        // Every other button stays enabled.
                        val isDeletingPage by viewModel.isDeleteInProgress().collectAsState()

                        // Each button gets the whole list and its own index. Toggling copies the
                        // entry with the new state into the same slot, which updates the crop mode
                        // the slider and back handler see. Clicks get the shared pager state, and
                        // edit gets the page index holder.
                        buttonControlRow.forEachIndexed { index, item ->
                            val enabled = if (item.id == 5) { !isDeletingPage } else { true }
                            ImagePreviewButtonControl(
                                control = item,
                                buttonControlRow = buttonControlRow,
                                index = index,
                                onClick = { previewButtonClick(viewModel, pagerState) },
                                onToggle = { isToggled ->
                                    buttonControlRow[index] = buttonControlRow[index].copy(currentToggleState = isToggled)
                                },
                                onEdit = { previewButtonEdit(viewModel, currentImageDisplayedIndex) },
                                onBack = { previewButtonBack(navController) },
                                enabled = enabled
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    // The index holder itself, not its current value, is passed here, so the
                    // actions read the page shown at the moment they run.
                    ImageOperationCTAs(navController, viewModel,
                        modifier = Modifier.wrapContentHeight(),
                        currentImageDisplayedIndex
                        )
                    Spacer(modifier = Modifier.height(20.dp))
                }
            }

}
