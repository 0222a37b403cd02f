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

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.util.DisplayMetrics
import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import coil.compose.rememberAsyncImagePainter
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import com.google.accompanist.pager.rememberPagerState
import io.sentry.Sentry
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.model.DialogContent
import one.zoop.sdk.scanner.model.PreviewButtonControl
import one.zoop.sdk.scanner.model.ScannedPage
import one.zoop.sdk.scanner.ui.core.components.CropDialog
import one.zoop.sdk.scanner.ui.core.components.ExitScanDialog
import one.zoop.sdk.scanner.ui.core.components.crop_handler.DrawViewComposable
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
        val isIdCard = config?.isIdCard ?: false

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
                    name = "Crop",
                    iconRes = R.drawable.crop_preview,
                    isToggle = true,
                    currentToggleState = true,
                )
            )
            buttonControlRow.add(
                PreviewButtonControl(
                    id = 3,
                    name = "Rotate",
                    iconRes = R.drawable.rotate_preview,
                    isToggle = false,
                    currentToggleState = null
                )
            )
            if (!isIdCard) {
                buttonControlRow.add(
                    PreviewButtonControl(
                        id = 6,
                        name = "Add",
                        iconRes = R.drawable.add_document_preview,
                        isToggle = false,
                        currentToggleState = null
                    )
                )
            }

            if (!isIdCard) {
                buttonControlRow.add(
                    PreviewButtonControl(
                        id = 5,
                        name = "Delete",
                        iconRes = R.drawable.delete_preview,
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
                // the last page: with 4 pages it scrolls to index 3. It waits until the pager has
                // pages, as the list can still be empty on the first composition, and never
                // scrolls to index -1.
                if (viewModel.indexToReplace != null) {
                    pagerState.scrollToPage(viewModel.indexToReplace!!)
                } else {
                    val pageCount = snapshotFlow { pagerState.pageCount }.first { it != 0 }
                    pagerState.scrollToPage(pageCount - 1)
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
                    // At most one dialog is shown at a time, and null shows none. Each dialog's
                    // callbacks send the choice back to the view model.
                    when (viewModel.dialogContent.value) {
                        is DialogContent.AbortScanDialog -> {
                            ExitScanDialog(
                                onConfirmation = SendCloseErrorAction(viewModel),
                                onDismissRequest = DismissDialogAction(viewModel),
                                title = "Exit Scan?",
                                body = "Your changes will not be saved. Are you sure you wish to exit?"
                            )
                        }
                        is DialogContent.ExitPreviewDialog -> {
                            ExitScanDialog(
                                onConfirmation = ConfirmDeleteAction(viewModel, navController),
                                onDismissRequest = DismissDialogAction(viewModel),
                                title = "Delete Scan?",
                                body = "Are you sure?"
                            )
                        }

                        is DialogContent.CropInfoDialog -> {
                            CropDialog(
                                onDismiss = DismissDialogAction(viewModel)
                            )
                        }

                        is DialogContent.DeletePageDialog -> {
                            ExitScanDialog(
                                onConfirmation = ConfirmDeleteAction(viewModel, navController),
                                onDismissRequest = DismissDialogAction(viewModel),
                                title = "Delete Scan?",
                                body = "Are you sure?"
                            )
                        }

                        null -> {}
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
                        capturedImages = scannedPages,
                        viewModel = viewModel,
                        currentCropState = buttonControlRow.isNotEmpty() && buttonControlRow[0].currentToggleState == true,
                        pagerState = pagerState,
                        currentScaleState = state,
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
                    val arrangementValue = if (ScannerConfigManager.getConfig()?.isIdCard == true) {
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
                        val isDeletingPage by viewModel.isDeleteInProgress.collectAsState()

                        // Each button gets the whole list and its own index. Toggling copies the
                        // entry with the new state into the same slot, which updates the crop mode
                        // the slider and back handler see. Clicks get the shared pager state, and
                        // edit gets the page index holder.
                        buttonControlRow.forEachIndexed { index, item ->
                            val enabled = if (item.id == 5) { !isDeletingPage } else { true }
                            ImagePreviewButtonControl(
                                previewButtonControl = item,
                                buttonControlRow = buttonControlRow,
                                index = index,
                                rotationCallback = RotatePageAction(viewModel, pagerState),
                                onToggle = ButtonControlUpdater(buttonControlRow, index),
                                deleteButtonCallback = DeleteCurrentImageAction(viewModel, currentImageDisplayedIndex),
                                addButtonCallback = PopBackStackAction(navController),
                                isEnabled = enabled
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

/*
 * Builds the slider of the scan preview screen, which steps a shared PagerState backward or
 * forward and labels the current page. It takes a 1-based page number and the page count from its
 * caller, launches page moves in a coroutine scope tied to the composition, and checks
 * ScannerConfigManager for ID-card mode.
 */
// Slider control that moves between preview pages and shows the page label.
@Composable
fun ImageSliderControl(
    currentPageNumber: Int,
    totalPages: Int,
    pagerState: PagerState
) {
    // scrollToPreviousPage and scrollToNextPage run inside coroutines launched from this scope, which is cancelled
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
                        scrollToPreviousPage(pagerState, totalPages)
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
                        scrollToNextPage(pagerState, totalPages)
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


/*
 * Draws the preview screen's top bar: a white row holding a spacer, the view model's document name
 * and a round close button. The close button does not leave the screen itself; it only writes the
 * abort dialog into the view model's dialogContent state, so whatever observes that state decides
 * what appears. PreviewButton is the shared round icon button used for the close action.
 */
// Round icon button; the active state overrides the given icon color.
@Composable
fun PreviewButton(
    @DrawableRes icon: Int,
    onClick: () -> Unit,
    activeState: Boolean,
    iconColor: Color?,
    backgroundColor: Color?
) {
    // Clip comes before size and background, so the 40dp background is painted as a circle; a null
    // backgroundColor falls back to colorPrimary.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .clip(CircleShape)
            .size(40.dp)
            .background(backgroundColor ?: colorResource(id = R.color.colorPrimary))
    ) {
        // This parses as if (activeState) activeColor else (iconColor ?: Color.White), so a null
        // iconColor gives white only when the button is inactive.
        val tint = if (activeState) colorResource(R.color.scannerActiveIconColor) else iconColor ?: Color.White
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            tint = tint,
        )
    }
}

@Composable
fun TopAppBar(
    viewModel: CameraViewModel,
    navController: NavHostController
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(start = 16.dp, top = 32.dp, end = 16.dp, bottom = 10.dp)
    ) {
        // Under SpaceBetween the title sits midway between this 36dp spacer and the 40dp close
        // button, so it lands about 2dp left of the true center.
        Spacer(modifier = Modifier.width(36.dp))

        Text(
            text = viewModel.documentName,
            color = Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.W600,
            style = MaterialTheme.typography.titleMedium
        )

        // Passing activeState = false keeps the resource-based icon color in effect, and the click
        // only sets AbortScanDialog without navigating.
        PreviewButton(
            icon = R.drawable.ic_close,
            onClick = {
                viewModel.dialogContent.value = DialogContent.AbortScanDialog
            },
            activeState = false,
            iconColor = Color(ContextCompat.getColor(LocalContext.current, R.color.appBarBackButtonColor)),
            backgroundColor = Color(
                ContextCompat.getColor(
                    LocalContext.current,
                    R.color.cSelectedPreviewColor
                )
            )
        )
    }
}

/*
 * Renders one entry of a preview toolbar row and routes its taps, by the control's numeric id, to
 * callbacks supplied by the caller. The toggle highlight is read from the shared SnapshotStateList
 * at the given index, so the caller must keep that list and index in step with the control passed
 * in. A toggle flip is reported through onToggle as a copied control, and the caller decides
 * whether to write it back into the row.
 */
// Draws one preview button control as a clickable card with an icon and a label.
@Composable
fun ImagePreviewButtonControl(
    previewButtonControl: PreviewButtonControl,
    buttonControlRow: SnapshotStateList<PreviewButtonControl>,
    index: Int,
    rotationCallback: () -> Unit,
    onToggle: (PreviewButtonControl) -> Unit,
    deleteButtonCallback: () -> Unit,
    addButtonCallback: () -> Unit,
    isEnabled: Boolean = true
) {
    val shapes = RoundedCornerShape(4.dp)
    // The background turns the selected colour only when the control is a toggle and the row entry
    // at index holds true; false and null both give white.
    Surface(
            color = if (previewButtonControl.isToggle && buttonControlRow[index].currentToggleState == true) Color(ContextCompat.getColor(LocalContext.current, R.color.cSelectedPreviewColor)) else Color.White,
            shape = shapes,
            modifier = Modifier.clickable(
                    onClick = {
                        if (previewButtonControl.id == 1 && buttonControlRow[index].currentToggleState != null) {
                            // Id 1 toggles: the flipped state is built from the passed control,
                            // not the row entry, and handed to onToggle; nothing changes here, so
                            // the highlight moves only once the caller updates the row.
                            onToggle(previewButtonControl.copy(currentToggleState = !previewButtonControl.currentToggleState!!))
                        } else if (previewButtonControl.id == 3) {
                            // Ids 3, 5 and 6 only fire their callbacks with no state change, and
                            // any other id makes the tap do nothing.
                            rotationCallback()
                        } else if (previewButtonControl.id == 5) {
                            deleteButtonCallback()
                        } else if (previewButtonControl.id == 6) {
                            addButtonCallback()
                        }
                    }
            )
    ) {
        Column(
            modifier = Modifier.width(72.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Horizontal padding of 24 plus 24 inside the 72dp column leaves 24dp, the default
            // Icon size; iconRes goes to Coil's async painter as its model.
            Icon(
                painter = rememberAsyncImagePainter(previewButtonControl.iconRes),
                null,
                modifier = Modifier
                    .padding(start = 24.dp, top = 6.dp, end = 24.dp),
                tint = if(isEnabled) colorResource(id = R.color.promptColour) else colorResource(id = R.color.disabledGreyColor)
            )

            Spacer(modifier = Modifier.height(4.dp))

            // The label shares the icon's enabled or disabled colour; isEnabled only recolours and
            // does not stop the click handler above.
            Text(text = previewButtonControl.name,
                modifier = Modifier.padding(bottom = 6.dp),
                color = if(isEnabled) colorResource(id = R.color.promptColour) else colorResource(id = R.color.disabledGreyColor),
                fontSize = 12.sp,
                style = MaterialTheme.typography.titleMedium)
        }
    }
}

/*
 * Shows two buttons in a row under the previewed image. Retake records the displayed image's index
 * in the view model, sets its retake flag and then pops the back stack, so both values are set
 * before navigation leaves this screen. Proceed hands off to the view model's save callback.
 */
// Row of "Retake" / "Proceed" buttons shown below the previewed image.
@Composable
fun ImageOperationCTAs(
    navController: NavHostController,
    viewModel: CameraViewModel,
    modifier: Modifier,
    currentImageDisplayedIndex: MutableIntState,
) {
    // Read once per composition and may be null, so each colour below falls back to an app colour
    // resource.
    val scannerConfig = ScannerConfigManager.getConfig()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top,
    ) {

        // Retake has a transparent background, with its label in the configured primary colour or
        // colorPrimary.
        PrimaryButton(
            backgroundColor = Color.Transparent,
            contentColor = if (scannerConfig?.primaryColor != null) {
                // The smart cast to non-null works because scannerConfig is a local val checked
                // just above.
                Color(scannerConfig.primaryColor)
            } else {
                Color(
                    ContextCompat.getColor(LocalContext.current, R.color.colorPrimary)
                )
            },
            buttonText = "Retake",
            onClick = {
                viewModel.indexToReplace = currentImageDisplayedIndex.intValue

                viewModel.setRetakeValue(true)

                navController.popBackStack()
            },
            isLoading = false,
        )

        // Proceed passes an empty lambda to saveBtnCallback and does no navigation of its own
        // here.
        PrimaryButton(
            backgroundColor = Color(ScannerConfigManager.getConfig()!!.primaryColor),
            contentColor = if (scannerConfig?.primaryTextColor != null) {
                Color(scannerConfig.primaryTextColor)
            } else {
                Color(
                    ContextCompat.getColor(LocalContext.current, R.color.textColorPrimary)
                )
            },
            buttonText = "Proceed",
            onClick = {
                viewModel.saveBtnCallback { }
            },
            isLoading = false,
        )
    }
}

/*
 * Supplies two Compose helpers for the image preview. One is a primary button that swaps its label
 * for a spinner while loading. The other computes the size that fits an image inside the full
 * screen width and 65% of the screen height, taking rotation into account. The button takes its
 * spinner color from the scanner config and falls back to a color resource when no config is set.
 * The size helper returns a list holding width, then height, in dp.
 */
/**
 * Clicks are ignored while isLoading is true, so a caller can keep the button enabled and still
 * avoid repeated submissions.
 */
@Composable
fun PrimaryButton(
    backgroundColor: Color,
    contentColor: Color,
    buttonText: String,
    onClick: () -> Unit,
    isLoading: Boolean
) {
    val configuration = LocalConfiguration.current
    // getConfig may return null, which is why the spinner color below is chosen through a
    // null-safe let.
    val config = ScannerConfigManager.getConfig()
    val context = LocalContext.current
    Button(
        onClick = {
            if (!isLoading) onClick()
        }, // Don't trigger onClick when loading
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier.width((configuration.screenWidthDp * 0.4).dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = backgroundColor,
            contentColor = contentColor
        ),
        contentPadding = PaddingValues(
            start = 0.dp,
            top = 16.dp,
            end = 0.dp,
            bottom = 16.dp
        )
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The Box keeps the spinner and the text centered in the same slot, so only the
            // content changes between states.
            if (isLoading) {
                // Show loading indicator
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = config?.let { Color(it.primaryTextColor) } ?: Color(
                        ContextCompat.getColor(
                            context,
                            R.color.textColorPrimary
                        )
                    ),
                    strokeWidth = 2.dp
                )
            } else {
                // Show button text
                Text(
                    text = buttonText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.W800,
                    style = MaterialTheme.typography.displayMedium
                )
            }
        }
    }
}

/**
 * Any angle other than exactly 0f or 180f takes the swapped branch, including 360f or -180f.
 */
@Composable
fun adjustSizeForRotation(
    rotationAngle: Float,
    imageWidth: Float,
    imageHeight: Float,
    configuration: Configuration
): List<Float> {
    val screenWidth = configuration.screenWidthDp.toFloat()
    // Only 65% of the screen height counts as available space, so an 800dp screen leaves 520dp.
    val screenHeight = (configuration.screenHeightDp * 0.65).toFloat()

    val imageAspectRatio = imageWidth / imageHeight

    return if (rotationAngle == 0f || rotationAngle == 180f) {
        // For example, a 400x800dp screen (520dp usable) and a 1000x500 image give a ratio of 2,
        // and 0.77 > 2 is false. The width branch then gives 400x200.
        if (screenWidth / screenHeight > imageAspectRatio) {
            // Fit the image to the available height
            val adjustedHeight = screenHeight
            val adjustedWidth = adjustedHeight * imageAspectRatio
            listOf(adjustedWidth, adjustedHeight)
        } else {
            // Fit the image to the available width
            val adjustedWidth = screenWidth
            val adjustedHeight = adjustedWidth / imageAspectRatio
            listOf(adjustedWidth, adjustedHeight)
        }
    } else {
        // Any other rotation swaps the roles of the screen width and height
        if (screenHeight / screenWidth > imageAspectRatio) {
            val adjustedHeight = screenWidth
            val adjustedWidth = screenWidth * imageAspectRatio
            listOf(adjustedWidth, adjustedHeight)
        } else {
            val adjustedWidth = screenHeight
            val adjustedHeight = screenHeight / imageAspectRatio
            listOf(adjustedWidth, adjustedHeight)
        }
    }
}

/*
 * Shows one scanned page for cropping. The page image sits under a draggable corner overlay,
 * inside a frame shaped like the image. Until the page's image size and scale factors are known, a
 * loading spinner is shown instead. When a drag ends, the new corner points are passed to
 * CropPageRunner on a background coroutine, together with the view model, page index and page.
 * The rotation helper sizes a fixed 16:9 frame from the screen width, and scalePoints multiplies
 * point coordinates by a width and height.
 */
// Sizes to a 16:9 frame based on the screen width, with the sides swapped for sideways rotations.
fun Modifier.adjustForRotation(rotationAngle: Float,configuration: Configuration): Modifier {
    // For example, a screen width of 360 dp gives a 360 by 640 dp frame upright and 640 by 360 dp
    // when turned sideways.
    val screenWidth = configuration.screenWidthDp.dp
    return if (rotationAngle == 0f || rotationAngle == 180f) {
        width(screenWidth)
            .height(screenWidth * 16 / 9)
    } else {
        width(screenWidth * 16 / 9)
            .height(screenWidth)
    }
}

@Composable
fun CropImageContainer(
    scannedPage: ScannedPage,
    context: Context,
    page: Int,
    viewModel: CameraViewModel
) {
    val scannerStyleConfig = ScannerConfigManager.getConfig()
    // All four size fields must be present before anything is drawn; if any is null, only the
    // spinner shows.
    if (scannedPage.imageWidth != null && scannedPage.imageHeight != null && scannedPage.scaleFactorWidth != null && scannedPage.scaleFactorHeight != null){
        val configuration = LocalConfiguration.current
        // The frame takes 65% of the screen height, and aspectRatio then sets its width from the
        // image's width to height ratio.
        val screenHeight = (configuration.screenHeightDp * 0.65).dp

        val imageWidth = scannedPage.imageWidth!!
        val imageHeight = scannedPage.imageHeight!!

        val containerModifier = Modifier
            .height(screenHeight)
            .aspectRatio(imageWidth.toFloat() / imageHeight.toFloat())
            .background(Color(ContextCompat.getColor(context, R.color.cSelectedPreviewColor)))
        Box(
            modifier = containerModifier,
            contentAlignment = Alignment.Center
        ) {
            // The state is remembered without a key, so it keeps the first corners across
            // recompositions. Corrected corners are preferred; if both corner lists are null, the
            // non-null assertion throws.
            val pointsState by remember { mutableStateOf(scannedPage.correctedCorners ?: scannedPage.detectedCorners!!) }
            // The angle is reduced modulo 360, so 450 becomes 90, before the frame size is
            // computed. The rotate modifiers below still use the raw angle.
            val rotation = scannedPage.imageRotate % 360
            val adjustedDimensions = adjustSizeForRotation(rotation,imageWidth.toFloat(), imageHeight.toFloat(), configuration)

            Image(
                painter = rememberAsyncImagePainter(scannedPage.rawImagePath),
                contentDescription = "Slider Image",
                modifier = Modifier
                    .height(adjustedDimensions[1].dp)
                    .width(adjustedDimensions[0].dp)
                    .rotate(scannedPage.imageRotate),
                contentScale = ContentScale.Fit
            )
            // The overlay gets the same width, height and rotation as the image, so its handles
            // line up with the picture beneath it.
            DrawViewComposable(
                modifier = Modifier
                    .height(adjustedDimensions[1].dp)
                    .width(adjustedDimensions[0].dp)
                    .rotate(scannedPage.imageRotate),
                pointsState = pointsState,
                onPointsUpdated = { sortedPoints,updatedPoints ->
                    CoroutineScope(Dispatchers.Default).launch {
                        // This runs on Dispatchers.Default in a new scope that is not tied to the
                        // composition, so it is not cancelled when this view leaves the screen.
                        CropPageRunner(
                            updatedPoints = updatedPoints,
                            scannedPage = scannedPage,
                            viewModel = viewModel,
                            context = context,
                            originalPoints = sortedPoints,
                            page = page
                        ).invoke()
                    }
                },
                scannedPage = scannedPage,
                accentColor = Color(ContextCompat.getColor(context, R.color.colorPrimary))
            )
        }
    }else{
        // The spinner uses the configured primary text color when a config is set, and otherwise
        // the textColorPrimary resource.
        CircularProgressIndicator(
            color = scannerStyleConfig?.let { Color(it.primaryTextColor) } ?: Color(ContextCompat.getColor(
                context, R.color.textColorPrimary
            ))
        )
    }


}

private fun scalePoints(
    points: List<PointF>,
    width: Float,
    height: Float
): List<PointF> {
    // Each point gets a new PointF, and the input list is left unchanged. For example, (0.5, 0.25)
    // with a width of 800 and a height of 600 becomes (400, 150).
    return points.map { point ->
        PointF(
            point.x * width,
            point.y * height
        )
    }
}

/*
 * Shows scanned pages in a swipeable horizontal pager, with a loading spinner until at least one
 * page exists. Each page shows the crop editor when crop mode is on and corners were detected for
 * it, and the processed image otherwise. The two helpers measure the bounding width and height of
 * a set of corner points.
 */
// Horizontal extent of the given points; throws NoSuchElementException when empty.
fun calculateWidth(points: Array<PointF>): Float {
    // Example: x values 10, 40 and 25 give 40 - 10 = 30, whatever the point order.
    val minX = points.minOf { it.x }
    val maxX = points.maxOf { it.x }
    return maxX - minX
}

// Vertical extent of the given points; throws NoSuchElementException when empty.
fun calculateHeight(points: Array<PointF>): Float {
    val minY = points.minOf { it.y }
    val maxY = points.maxOf { it.y }
    return maxY - minY
}

@Composable
fun ImageSliderScreen(
    capturedImages: List<ScannedPage>?,
    viewModel: CameraViewModel,
    currentCropState: Boolean,
    pagerState: PagerState,
    currentScaleState: MutableState<Float>,
    modifier: Modifier
) {
    val context = LocalContext.current
    val scannerConfig = ScannerConfigManager.getConfig()

    if (capturedImages.isNullOrEmpty()) {
        // The spinner takes the configured primary text color when a config is present, otherwise
        // the app resource color.
        CircularProgressIndicator(color = if (scannerConfig != null) Color(scannerConfig.primaryTextColor) else Color(ContextCompat.getColor(context, R.color.textColorPrimary)))
        // Returning here keeps the pager from being built with zero pages.
        return
    }
    val pageCount = capturedImages.size
    // Swiping between pages is disabled while cropping.
    val userScrollEnabled: Boolean = !currentCropState

    HorizontalPager(
        count = pageCount,
        modifier = modifier.background(Color(ContextCompat.getColor(context, R.color.cSelectedPreviewColor))),
        state = pagerState,
        userScrollEnabled = userScrollEnabled
    ) { page ->
        if (capturedImages[page].detectedCorners != null && currentCropState) {
            // Pages with no detected corners skip this branch even in crop mode.
            CropImageContainer(capturedImages[page], context, page, viewModel)
        } else {
            // Every page gets the same scale state, so a zoom level carries over when swiping.
            ProcessedImageView(capturedImages, page, currentScaleState)
        }
    }
}

/*
 * Shows one scanned page's processed image in a pinch-zoomable, rotated box sized to the screen,
 * or a progress indicator until that page has an image path. The zoom level lives in a
 * caller-owned MutableState, so gestures here change the scale that the same or other composables
 * read. Alongside are helpers that decode a content URI into a Bitmap and convert between pixels
 * and dp.
 */
/**
 * The page index must be valid for capturedImages, or the list lookup throws before anything is
 * drawn.
 */
@Composable
private fun ProcessedImageView(
    capturedImages: List<ScannedPage>,
    page: Int,
    scaleState: MutableState<Float>
) {
    val configuration = LocalConfiguration.current
    // The box height is 65% of the screen height in dp, so an 800dp-tall screen gives 520dp. The
    // width is the full screen width.
    val screenHeight = (configuration.screenHeightDp * 0.65)
    val screenWidth = with(LocalDensity.current) { configuration.screenWidthDp.dp }
    val screenHeightDp = with(LocalDensity.current) { screenHeight.toFloat().dp }
    val scannerConfig = ScannerConfigManager.getConfig()

    val context = LocalContext.current

    if (capturedImages[page].processedImagePath != null) {
        val modifier =
            Modifier
                .width(screenWidth)
                .height(screenHeightDp)
                .pointerInput(Unit) {
                    // Pinch gestures update the shared zoom level of the preview
                    detectTransformGestures(
                        panZoomLock = false,
                        onGesture = { _, _, zoom, _ ->
                            scaleState.value = scaleState.value * zoom
                        }
                    )
                }
                .background(Color(ContextCompat.getColor(LocalContext.current, R.color.cSelectedPreviewColor)))
                .clipToBounds()

        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            val imageFile = capturedImages[page].processedImagePath?.let { File(it) }
            // Coil loads the file asynchronously, and the painter updates once decoding finishes.
            val painter = rememberAsyncImagePainter(model = imageFile)
            Image(
                painter = painter,
                contentDescription = "Slider Image",
                modifier = Modifier
                    .fillMaxSize()
                    .scale(scale = scaleState.value)
                    .rotate(capturedImages[page].imageRotate),
                contentScale = ContentScale.Inside
            )
        }
    } else {
        // Uses the configured primary text color when a config and color exist, otherwise the
        // app's textColorPrimary resource.
        CircularProgressIndicator(
            color = scannerConfig?.primaryTextColor?.let { Color(it) }
                ?: Color(ContextCompat.getColor(context, R.color.textColorPrimary))
        )
    }
}

fun getBitmapFromUri(context: Context, uri: Uri): Bitmap? {
    return try {
        // Returns null when the resolver yields no stream or the data cannot be decoded. Any
        // exception is reported to Sentry and also becomes null. The stream is closed by use.
        val inputStream = context.contentResolver.openInputStream(uri)
        inputStream?.use {
            BitmapFactory.decodeStream(it)
        }
    } catch (e: Exception) {
        Sentry.captureException(e)
        e.printStackTrace()
        null
    }
}

fun convertPixelsToDp(px: Float, context: Context): Float {
    // Density is densityDpi over 160, so at 480 dpi it is 3.0 and 300px becomes 100dp.
    val density = context.resources.displayMetrics.densityDpi.toFloat() / (DisplayMetrics.DENSITY_DEFAULT)
    return px / density
}

fun convertDpToPixel(dp: Float, context: Context): Float {
    // This is the inverse of convertPixelsToDp, so 100dp at density 3.0 gives 300px.
    val density = context.resources.displayMetrics.densityDpi.toFloat() / (DisplayMetrics.DENSITY_DEFAULT)
    return dp * density
}

/*
 * Displays one scanned page's processed image in a box sized to the screen's aspect ratio, with
 * pinch zoom and the page's stored rotation. The zoom factor lives in a MutableState that callers
 * may supply, so they can share it or reset it. The gesture handler writes that state, and the
 * image reads it when it recomposes.
 */
// Shows the processed image of the given page, rotated by its stored angle and
// scaled by pinch gestures.
@Composable
fun RotatableScalableImage(
    capturedImages: List<ScannedPage>,
    page: Int,
    screenWidthDouble: Double,
    screenHeightDouble: Double,
    scaleState: MutableState<Float> = remember { mutableStateOf(1.0f) }
) {
    // The ratio is divided as Doubles, then narrowed, so a 1080 by 1920 screen gives 0.5625.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio((screenWidthDouble / screenHeightDouble).toFloat())
            .pointerInput(Unit) {
                // Only zoom is used; pan, rotation and centroid are ignored. Scale never drops
                // below 1, so 1.0 times 0.8 stays at 1.
                detectTransformGestures(
                    onGesture = { _, _, zoom, _ ->
                        scaleState.value = maxOf(1f, scaleState.value * zoom)
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // page must be a valid index into capturedImages; ContentScale.Inside only ever shrinks
        // the image to fit the box.
        Image(
            painter = rememberAsyncImagePainter(
                model = capturedImages[page].processedImagePath?.let { File(it) }
            ),
            contentDescription = "Slider Image",
            modifier = Modifier
                .fillMaxSize()
                .scale(scaleState.value)
                .rotate(capturedImages[page].imageRotate),
            contentScale = ContentScale.Inside
        )
    }
}

/*
 * Draws a circular magnifier lens and builds the zoomed bitmap it shows. The caller first passes a
 * touch point to getMagnifiedBitmap, which crops a square around that point, clamped to the image
 * edges, and doubles its size. The result then goes to MagnifyingGlassView, which fits it into a
 * 100dp circle with a white crosshair.
 */
@Composable
fun MagnifyingGlassView(bitmap: Bitmap, modifier: Modifier = Modifier) {
    // Display the magnifying glass (100dp) over the magnified bitmap
    Box(
        modifier = modifier.size(100.dp), // Set the size of the magnifying glass
        contentAlignment = Alignment.TopStart
    ) {
        // The bitmap fills the 100dp box, so a 400px crop is drawn scaled down.
        // RoundedCornerShape(50) means 50 percent corners, which turns the square box into a
        // circle.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .border(2.dp, Color.White, RoundedCornerShape(50)) // Add white border for circular magnifying glass
                .clip(RoundedCornerShape(50)) // Circular shape for the lens
        )
        // Optional: Add a small cross hair to center of magnifying glass
        val crossHairSize = 2.dp
        // This is the horizontal arm: a 2dp-tall line centred in the lens.
        Divider(
            modifier = Modifier
                .align(Alignment.Center)
                .height(crossHairSize),  // Horizontal line of the cross hair
            color = Color.White
        )
        // This is the vertical arm: fillMaxHeight with a fixed 2dp width spans the lens top to
        // bottom.
        Divider(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxHeight()
                .width(crossHairSize),  // Vertical line of the cross hair
            color = Color.White
        )
    }


}

/**
 * For example, centre (50, 300) on a 400x500 bitmap gives (-50, 200, 150, 400), clamped to (0,
 * 200, 150, 400). That crops 150x200 and scales it to 300x400, so near an edge the crop shrinks
 * and is no longer centred on the point.
 */
fun getMagnifiedBitmap(centerX: Float, centerY: Float, originalBitmap: Bitmap, ): Bitmap {
    // The radius is in bitmap pixels, so an unclamped crop is 200x200 and scales to 400x400.
    val magnificationFactor = 2.0f
    val magnificationRadius = 100

    // Calculate the region to be magnified
    val left = (centerX - magnificationRadius).toInt()
    val top = (centerY - magnificationRadius).toInt()
    val right = (centerX + magnificationRadius).toInt()
    val bottom = (centerY + magnificationRadius).toInt()

    // Ensure we don't go out of bounds
    val clampedLeft = if (left < 0) 0 else left
    val clampedTop = if (top < 0) 0 else top
    val clampedRight = if (right > originalBitmap.width) originalBitmap.width else right
    val clampedBottom = if (bottom > originalBitmap.height) originalBitmap.height else bottom

    val sourceRect = Rect(clampedLeft, clampedTop, clampedRight, clampedBottom)
    val magnifiedPortion = Bitmap.createBitmap(
        originalBitmap,
        sourceRect.left,
        sourceRect.top,
        sourceRect.width(),
        sourceRect.height()
    )

    // Passing true turns on bilinear filtering when scaling.
    return Bitmap.createScaledBitmap(
        magnifiedPortion,
        (magnifiedPortion.width * magnificationFactor).toInt(),
        (magnifiedPortion.height * magnificationFactor).toInt(),
        true
    )
}
