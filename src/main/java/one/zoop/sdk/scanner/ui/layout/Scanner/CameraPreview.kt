/*
 * Shows a CameraX back-camera preview inside Compose and binds preview, still capture and frame
 * analysis to the host lifecycle. The PreviewView is remembered once and kept invisible until its
 * stream-state LiveData reports STREAMING, which the AndroidView update block then turns into
 * visibility. A one-time LaunchedEffect awaits the camera provider, builds 16:9 use cases, hands
 * the capture and analysis cases to CameraViewModel, optionally attaches the TfLiteAnalyzer, then
 * binds and writes the camera control and info back into the view model. Pinch gestures read that
 * stored control and info to scale zoom, so they rely on binding having completed.
 */
package one.zoop.sdk.scanner.ui.layout.Scanner

import android.util.Log
import android.view.Surface
import android.view.View
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.concurrent.futures.await
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.window.layout.WindowMetricsCalculator
import io.sentry.Sentry
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import one.zoop.sdk.scanner.ui.core.components.crop_handler.DrawView
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

val RATIO_4_3_VALUE = 4.0 / 3.0
val RATIO_16_9_VALUE = 16.0 / 9.0

/**
 * Picks whichever standard ratio is closer to the long-to-short side ratio, so orientation does
 * not matter; ties go to 4:3. For 1080x2400 the ratio is about 2.222, which is 0.889 from 4:3 and
 * 0.444 from 16:9, so RATIO_16_9 is returned.
 */
private fun aspectRatio(width: Int, height: Int): Int {
    val previewRatio = max(width, height).toDouble() / min(width, height)
    return if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
        AspectRatio.RATIO_4_3
    } else {
        AspectRatio.RATIO_16_9
    }
}

@Composable
fun CameraPreview(
    viewModel: CameraViewModel,
    modifier: Modifier = Modifier,
    drawView: DrawView?,
    screenHeight: Double,
    screenWidth: Double,
    navController: NavController
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so recompositions reuse the same view and its surface provider; it starts
    // invisible to avoid showing a blank surface before frames arrive.
    val previewView = remember {
        PreviewView(context).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            visibility = View.INVISIBLE
        }
    }
    val metrics = WindowMetricsCalculator.getOrCreate()
        .computeCurrentWindowMetrics(context).bounds
    aspectRatio(metrics.width(), metrics.height())
    var isStreamReady by remember { mutableStateOf(false) }

    // Keyed on Unit, so the observer is registered once and removed when this composable leaves
    // the composition.
    DisposableEffect(Unit) {
        // Show the preview only once the camera stream is running
        val observer = Observer<PreviewView.StreamState> { streamState ->
            isStreamReady = streamState == PreviewView.StreamState.STREAMING
        }
        previewView.previewStreamState.observe(lifecycleOwner, observer)
        onDispose {
            previewView.previewStreamState.removeObserver(observer)
        }
    }
    AndroidView(
        factory = { previewView },
        modifier = modifier.pointerInput(Unit) {
            // Zoom is multiplicative: a pinch factor of 1.5 on a current ratio of 2.0 requests
            // 3.0; a missing zoom state is treated as 1.
            detectTransformGestures(onGesture = ZoomChangeHandler(viewModel))
        },
        update = {
            previewView.visibility =
                if (isStreamReady) View.VISIBLE else View.INVISIBLE
        }
    )

    LaunchedEffect(Unit) {
        try {
            val cameraProvider = ProcessCameraProvider.getInstance(context).await()
            val cameraSelector =
                CameraSelector.DEFAULT_BACK_CAMERA
            val imageAnalyzer = ImageAnalysis.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()

            // Falls back to ROTATION_0 when the view is not yet attached to a display.
            val rotation = previewView.display?.rotation
                ?: Surface.ROTATION_0

            val preview = Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .setTargetRotation(rotation)
                .build()
                .also { it.setSurfaceProvider(previewView.surfaceProvider) }
            val imageCapture =
                ImageCapture.Builder().apply {
                    setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    setTargetRotation(rotation).setTargetAspectRatio(AspectRatio.RATIO_16_9)
                }.build()

            viewModel.setImageCapture(imageCapture)
            viewModel.setImageAnalyzer(imageAnalyzer)

            val scannerConfig = ScannerConfigManager.getConfig()
            // The analyzer is attached only when the scanner config enables auto mode; otherwise
            // the analysis use case is still bound but has no analyzer set.
            if (scannerConfig?.isAutoEnabled == true) {
                viewModel.changeAutoCapturePromptState(null)
                viewModel.isAutoCaptureTimeout = false
                // The view model's single thread keeps frames handed to the analyzer one at a
                // time, in order, and is reused each time the screen is shown.
                imageAnalyzer.setAnalyzer(
                    viewModel.analyzerExecutor,
                    viewModel.tfliteHelper.TfLiteAnalyzer(
                        drawView,
                        previewView.width,
                        previewView.height,
                        viewModel = viewModel,
                        context = context,
                        screenHeight = screenHeight,
                        screenWidth = screenWidth,
                        navController = navController,
                    )
                )
            }

            // Clears any use cases bound earlier so this set is the only one attached when binding
            // again.
            cameraProvider.unbindAll()

            val camera = cameraProvider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                preview,
                imageCapture,
                imageAnalyzer
            )

            // The torch is switched on at bind time if the second entry of buttonStates is
            // enabled.
            if (viewModel.buttonStates.value[1].isEnabled) camera.cameraControl.enableTorch(true)
            // Stored only after a successful bind; the zoom gesture reads these fields.
            viewModel.setCameraController(camera.cameraControl)
            viewModel.setCameraInfo(camera.cameraInfo)
        } catch (e: Exception) {
            // Failures in getting the provider or binding are reported and logged, and the preview
            // stays invisible because the stream never reaches STREAMING.
            Sentry.captureException(e)
            Log.e("CameraPreview", "Use case binding failed", e)
        }
    }
}
