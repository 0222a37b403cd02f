/*
 * The camera screen: joins the camera preview, the auto-capture overlay and prompt, the capture,
 * gallery, flash and close controls, the capture animation, the batch page count and the abort
 * dialog. Every action goes through the view model and the pieces beside this file.
 */
package one.zoop.sdk.scanner.ui.layout.Scanner

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.model.DialogContent
import one.zoop.sdk.scanner.model.ScanMode
import one.zoop.sdk.scanner.ui.core.components.ExitScanDialog
import one.zoop.sdk.scanner.ui.core.components.crop_handler.DrawView
import one.zoop.sdk.scanner.ui.layout.Preview.DismissDialogAction
import one.zoop.sdk.scanner.ui.layout.Preview.SendCloseErrorAction
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.viewmodel.CameraViewModel
import one.zoop.sdk.scanner.viewmodel.CornerPointStatus

/**
 * The same date pattern is passed to takePhoto and to both gallery calls, so camera captures and
 * gallery picks hand the view model one format.
 */
private const val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"

/**
 * Reads the scanner config, the view model's button states, prompt and pages on every composition.
 * It layers the preview, the corner overlay, the controls and the capture animation in one Box, in
 * that order, so later layers draw on top. Every action is routed to CameraViewModel or to the
 * handler objects passed with each call.
 */
@Composable
fun ScannerScreen(viewModel: CameraViewModel, navController: NavHostController) {
    val context = LocalContext.current
    val config = ScannerConfigManager.getConfig()
    // Screen size is taken in pixels as Double and passed unchanged to every capture and gallery
    // call and to CameraPreview.
    val screenHeight = context.resources.displayMetrics.heightPixels.toDouble()
    val screenWidth = context.resources.displayMetrics.widthPixels.toDouble()
    // Remembered, so the output directory is looked up once while the screen stays in composition,
    // not on each recomposition.
    val outputDirectory = remember { viewModel.getOutputDirectory(context) }
    // The overlay that the auto-capture analyzer draws the found corners on
    val drawView = remember {
        // Created only when auto-capture is enabled. With no remember key, a config change after
        // the first composition neither adds nor removes the view.
        if (config?.isAutoEnabled == true) DrawView(context).apply { initializeForCameraScreen() } else null
    }
    val buttonStates by viewModel.buttonStates.collectAsState()
    val prompt by viewModel.autoCapturePromptState.collectAsState()
    // The empty-list initial value keeps pages non-null before the LiveData first emits, so the
    // batch count below can read size directly.
    val pages by viewModel.capturedImages.observeAsState(emptyList())
    val isGalleryButtonEnabled = remember { mutableStateOf(false) }
    // The gallery button starts disabled. LaunchedEffect(Unit) runs enableGalleryButtonAfterDelay
    // once when the screen enters composition, not on recompositions, and gives it the state that
    // gates the button.
    LaunchedEffect(Unit) { enableGalleryButtonAfterDelay(isGalleryButtonEnabled) }

    // GetContent hands back null when the user cancels the picker, so a cancel processes nothing.
    // A picked image goes through processGalleryImages as a one-item list, with the single-pick
    // navigation handler.
    val singleImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.processGalleryImages(
            listOf(uri), false, FILENAME_FORMAT, outputDirectory,
            SingleImagePickerNavigation(viewModel, uri, navController), IgnoreSingleCaptureError,
            screenHeight, screenWidth, null, context
        )
    }
    // GetMultipleContents returns an empty list on cancel, which the isNotEmpty check skips.
    // Otherwise every picked URI is processed in one call with the multi-pick handler.
    val multipleImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) viewModel.processGalleryImages(
            uris, true, FILENAME_FORMAT, outputDirectory,
            MultiplePickerNavigation(viewModel, navController), IgnoreMultipleCaptureError,
            screenHeight, screenWidth, null, context
        )
    }

    // The abort dialog is composed only while dialogContent holds AbortScanDialog. Dismissing goes
    // to DismissDialogAction and confirming goes to SendCloseErrorAction.
    if (viewModel.dialogContent.value is DialogContent.AbortScanDialog) {
        ExitScanDialog(
            onDismissRequest = DismissDialogAction(viewModel),
            onConfirmation = SendCloseErrorAction(viewModel),
            title = "Exit Scan?",
            body = "Your changes will not be saved. Are you sure you wish to exit?"
        )
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        CameraPreview(viewModel, Modifier.fillMaxSize(), drawView, screenHeight, screenWidth, navController)
        // The factory returns the remembered instance, so the overlay keeps the same DrawView
        // across recompositions.
        drawView?.let { view -> AndroidView(factory = { view }, modifier = Modifier.fillMaxSize()) }

        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The order of buttonStates sets the left-to-right order. An id other than CLOSE or
            // FLASH matches no branch and draws nothing, because this when is a statement and
            // needs no else.
            buttonStates.forEach { state ->
                when (state.id) {
                    "CLOSE" -> IconButton(onClick = { viewModel.toggleButtonState("CLOSE", navController) }) {
                        Icon(painterResource(R.drawable.ic_close), contentDescription = "Close", tint = Color.White)
                    }
                    "FLASH" -> TextButton(onClick = { viewModel.toggleButtonState("FLASH", navController) }) {
                        Text(
                            text = if (state.isEnabled) "Flash on" else "Flash off",
                            color = if (state.isEnabled) colorResource(R.color.scannerActiveIconColor) else Color.White
                        )
                    }
                }
            }
        }

        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (config?.isAutoEnabled == true) {
                // The prompt text shows only when auto-capture is on and the view model has
                // published a non-null status.
                prompt?.let { Text(text = promptText(it), color = Color.White, modifier = Modifier.padding(bottom = 16.dp)) }
            }
            // Shown only in batch mode once at least one page exists. With two pages it reads "2
            // scanned · Next" and opens previewScreen.
            if (config?.mode == ScanMode.BATCH && pages.isNotEmpty()) {
                TextButton(onClick = { navController.navigate("previewScreen") }) {
                    Text(text = "${pages.size} scanned · Next", color = Color.White)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(
                    enabled = isGalleryButtonEnabled.value,
                    onClick = {
                        if (config?.mode == ScanMode.BATCH) multipleImagePicker.launch("image/*")
                        else singleImagePicker.launch("image/*")
                    }
                ) { Text("Gallery", color = if (isGalleryButtonEnabled.value) Color.White else Color.Gray) }
                // Each tap starts a capture. CaptureResultHandler receives the saved result and
                // IgnoreCaptureError receives failures.
                Button(
                    onClick = {
                        viewModel.takePhoto(
                            FILENAME_FORMAT, outputDirectory, CaptureResultHandler(viewModel, navController),
                            IgnoreCaptureError, screenHeight, screenWidth, null, context
                        )
                    },
                    modifier = Modifier.size(80.dp),
                    shape = CircleShape,
                    contentPadding = PaddingValues(0.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
                ) { Text("Capture") }
                // An empty box the size of a small control fills the third SpaceEvenly slot, so
                // the capture button stays in the middle.
                Box(modifier = Modifier.size(64.dp))
            }
        }
        // Composed last so the shrinking page draws above the preview and the controls.
        CaptureAnimation(viewModel, screenWidth.toFloat(), screenHeight.toFloat())
    }
}

// The captured page shrinks away over the preview, then the animation ends.
@Composable
private fun CaptureAnimation(viewModel: CameraViewModel, screenWidth: Float, screenHeight: Float) {
    // Nothing is drawn unless the view model has both raised the animation flag and set a URI.
    val uri = viewModel.animationImageUri.value
    if (!viewModel.showCaptureAnimation.value || uri == null) return
    val context = LocalContext.current
    // These holders are keyed on the URI, so a new capture resets the bitmap, the size and the
    // scale back to 1.
    val imageAspectRatio = remember(uri) { mutableFloatStateOf(1f) }
    val initialSize = remember(uri) { mutableStateOf(Size.Zero) }
    val imageBitmap = remember(uri) { mutableStateOf<ImageBitmap?>(null) }
    val scale = remember(uri) { Animatable(1f) }
    // Loads the image off the main thread, then shrinks it from scale 1 to 0.2 over 500 ms, then
    // clears the animation. If the URI changes mid-way, the effect is cancelled and restarted, and
    // endCaptureAnimation is not called for the old one.
    LaunchedEffect(uri) {
        withContext(Dispatchers.IO) {
            // loadCaptureImage is given the aspect-ratio, size and bitmap holders together with
            // the screen size.
            loadCaptureImage(context, uri, imageAspectRatio, screenWidth, screenHeight, initialSize, imageBitmap)
        }
        // animateTo suspends until the tween ends, so endCaptureAnimation runs only after the
        // image reaches a fifth of its size; an initial width of 1000 px ends at 200 px.
        scale.animateTo(0.2f, tween(500))
        viewModel.endCaptureAnimation()
    }
    imageBitmap.value?.let { bitmap ->
        val density = LocalDensity.current
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Image(
                bitmap = bitmap,
                contentDescription = "Captured page",
                modifier = Modifier
                    .size(with(density) { initialSize.value.width.toDp() }, with(density) { initialSize.value.height.toDp() })
                    .scale(scale.value)
            )
        }
    }
}

/**
 * The when is exhaustive over CornerPointStatus, so adding a status fails compilation until it
 * gets a prompt here.
 */
private fun promptText(status: CornerPointStatus) = when (status) {
    CornerPointStatus.FINDING -> "Looking for a document"
    CornerPointStatus.DETECTED -> "Captured"
    CornerPointStatus.CAPTURING -> "Hold still, capturing"
    CornerPointStatus.LOW_CONF_SCORE -> "Move closer to the document"
    CornerPointStatus.NOT_FOUND -> "No document found"
}
