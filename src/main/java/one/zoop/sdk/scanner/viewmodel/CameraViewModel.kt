package one.zoop.sdk.scanner.viewmodel

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.icu.text.SimpleDateFormat
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import android.util.Size

import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController

import io.sentry.Sentry

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.time.Instant
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.data.models.CardInfo
import one.zoop.sdk.scanner.data.models.DocumentResult
import one.zoop.sdk.scanner.model.ButtonState
import one.zoop.sdk.scanner.model.DialogContent
import one.zoop.sdk.scanner.model.DrawViewState
import one.zoop.sdk.scanner.model.FileType
import one.zoop.sdk.scanner.model.OcrMode
import one.zoop.sdk.scanner.model.ScannedPage
import one.zoop.sdk.scanner.model.ScannerResultCallback
import one.zoop.sdk.scanner.utility.TfliteHelper
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.model.ScanMode

import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.Rot90Op

import unnamed.OcrRepository

/**
 * ViewModel for managing camera-related operations and state.
 *
 * This ViewModel handles:
 * - Image capture and processing (camera and gallery)
 * - Edge detection using TensorFlow Lite
 * - Image manipulation (crop, rotate, perspective transform)
 * - Flash and focus control
 * - OCR (Optical Character Recognition) operations
 * - File I/O operations for image storage
 *
 * @param application The application context
 */
class CameraViewModel(
    application: Application
) : AndroidViewModel(application) {

    // Repository and camera components
    private val repository = OcrRepository()
    private lateinit var imageCapture: ImageCapture
    private lateinit var imageAnalyzer:ImageAnalysis

    // LiveData for captured images (exposed as LiveData for observation)
    internal val _capturedImages = MutableLiveData<List<ScannedPage>>()
    internal var scannerResultCallback: ScannerResultCallback? = null

    /**
     * Callback used to rotate the draw view.
     */
    var rotateDrawViewCallback: ((Float) -> Unit)? = null

    /**
     * Public LiveData for observing captured images.
     */
    val capturedImages: LiveData<List<ScannedPage>> = _capturedImages

    // TensorFlow Lite interpreter for edge detection
    private lateinit var interpreter: Interpreter
    private lateinit var tfInputSize: Size

    /**
     * Aspect ratio of the preview (e.g., "16:9", "4:3").
     */
    var aspectRatio: String? = null

    /**
     * Flag indicating whether we're in retake mode.
     */
    private val _isRetake = MutableStateFlow<Boolean?>(null)
    var isRetake: StateFlow<Boolean?> = _isRetake.asStateFlow()

    /**
     * Index of the page being replaced during retake.
     */
    var indexToReplace: Int? = null

    /**
     * State for auto-capture prompt messages.
     */
    private var _autoCapturePromptState = MutableStateFlow<CornerPointStatus?>(null)
    var autoCapturePromptState: StateFlow<CornerPointStatus?> = _autoCapturePromptState

    // Camera control and info
    private lateinit var mCameraControl: CameraControl
    private lateinit var mCameraInfo: CameraInfo

    /**
     * Flag indicating if auto-capture has timed out.
     */
    var isAutoCaptureTimeout = false

    /**
     * Map to store draw view states for each page index.
     */
    private val drawViewStates = mutableMapOf<Int, DrawViewState>()

    /**
     * State flow indicating if delete operation is in progress.
     */
    private var _isDeleteInProgress = MutableStateFlow(false)
    val isDeleteInProgress: StateFlow<Boolean> = _isDeleteInProgress

    private val _showCaptureAnimation = mutableStateOf(false)
    val showCaptureAnimation: MutableState<Boolean> = _showCaptureAnimation

    private val _animationImageUri = mutableStateOf<Uri?>(null)
    val animationImageUri: MutableState<Uri?> = _animationImageUri

    /**
     * State flow for scanner button states (CLOSE, FLASH).
     */
    internal val _scannerButtonStates = MutableStateFlow(
        listOf(
            ButtonState(id = "CLOSE", isEnabled = false, isToggle = false),
            ButtonState(id = "FLASH", isEnabled = false, isToggle = true)
        )
    )

    /**
     * State for showing dialog content (e.g., error dialogs, permission dialogs).
     */
    internal val dialogContent = mutableStateOf<DialogContent?>(null)

    /**
     * Name of the scanned document.
     */
    lateinit var documentName: String

    /**
     * Helper class for TensorFlow Lite model operations.
     */
    val tfliteHelper = TfliteHelper(application)

    /**
     * The one thread that hands camera frames to the auto-capture analyzers, one at a time and in
     * order; it is shut down with the view model.
     */
    internal val analyzerExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCleared() {
        analyzerExecutor.shutdown()
    }

    /**
     * Public state flow for observing button states.
     */
    val buttonStates: StateFlow<List<ButtonState>> = _scannerButtonStates

    /**
     * Initializes the ViewModel by resetting retake state.
     */
    init {
        _isRetake.value = false
        setScanName(ScannerConfigManager.getConfig()?.documentName)
    }

    /**
     * Starts the capture animation and sets the image URI for animation.
     *
     * @param imageUri The URI of the image being captured
     */
    fun startCaptureAnimation(imageUri: Uri) {
        _animationImageUri.value = imageUri
        _showCaptureAnimation.value = true
    }

    /**
     * Ends the capture animation.
     */
    fun endCaptureAnimation() {
        _showCaptureAnimation.value = false
    }

    /**
     * Toggles the state of a button (enable/disable or toggle on/off).
     *
     * Handles special cases:
     * - CLOSE: Shows confirmation dialog or navigates to preview if in retake mode
     * - Other buttons: Toggles their enabled state
     *
     * @param id The button ID to toggle
     * @param navController Navigation controller for handling navigation actions
     */
    fun toggleButtonState(id: String, navController: NavHostController) {
        viewModelScope.launch {
            // Only the matching button changes. For CLOSE, navigation or the abort dialog runs as
            // a side effect inside map, and CLOSE keeps its state because it is not a toggle.
            val newStates = _scannerButtonStates.value.map { buttonState ->
                if (buttonState.id == id) {
                    when (buttonState.id) {
                        "CLOSE" -> {
                            // In retake mode, closing returns to the preview and leaves retake
                            // mode instead of offering to abort the whole scan.
                            if (isRetake.value == true) {
                                navController.navigate("previewScreen")
                                setRetakeValue(false)
                            } else {
                                dialogContent.value = DialogContent.AbortScanDialog
                            }
                        }
                    }
                    if (buttonState.isToggle) {
                        buttonState.copy(isEnabled = !buttonState.isEnabled)
                    } else {
                        buttonState
                    }
                } else {
                    buttonState
                }
            }
            _scannerButtonStates.value = newStates
        }
    }

    /**
     * Saves the draw view state for a specific page index.
     *
     * @param pageIndex The index of the page
     * @param state The draw view state to save
     */
    fun saveDrawViewState(pageIndex: Int, state: DrawViewState) {
        drawViewStates[pageIndex] = state
    }

    /**
     * Retrieves the draw view state for a specific page index.
     *
     * @param pageIndex The index of the page
     * @return The draw view state, or null if not found
     */
    fun getDrawViewState(pageIndex: Int): DrawViewState? {
        return drawViewStates[pageIndex]
    }

    /**
     * Sets the name for the scanned document.
     * If no name is provided, generates a default name based on current date/time.
     *
     * @param documentName The document name, or null to use default
     */
    fun setScanName(documentName: String?) {
        // documentName is lateinit, so reading it before this method has been called throws.
        this.documentName = documentName ?: generateName()
    }

    /**
     * Returns the image analysis use case.
     */
    fun getImageAnalyzer(): ImageAnalysis = imageAnalyzer

    /**
     * Sets the camera controller for flash and focus control.
     *
     * @param cameraControl The CameraControl instance
     */
    fun setCameraController(cameraControl: CameraControl) {
        mCameraControl = cameraControl
    }

    /**
     * Sets the camera info for zoom and other camera information.
     *
     * @param cameraInfo The CameraInfo instance
     */
    fun setCameraInfo(cameraInfo: CameraInfo){
        mCameraInfo = cameraInfo
    }

    /**
     * Turns on the camera flash (torch).
     */
    private fun turnFlashOn(){
        mCameraControl.enableTorch(true)
    }

    /**
     * Changes the auto-capture prompt state to show corner point status messages.
     *
     * @param cornerPointStatus The corner point status to display, or null to hide
     */
    fun changeAutoCapturePromptState(cornerPointStatus: CornerPointStatus?){
        _autoCapturePromptState.value = cornerPointStatus
    }

    /**
     * Turns off the camera flash (torch).
     */
    internal fun turnFlashOff(){
        mCameraControl.enableTorch(false)
    }

    /**
     * Sets the retake mode value.
     *
     * @param isRetake True to enable retake mode, false to disable
     */
    fun setRetakeValue(isRetake: Boolean){
        _isRetake.value = isRetake
    }

    /**
     * Adds a newly scanned page to the captured images list.
     *
     * @param newScannedPage The scanned page to add
     */
    fun addScannedPage(newScannedPage: ScannedPage) {
        // A copy is built and reassigned instead of mutating the current list, so LiveData
        // observers are notified and earlier snapshots stay unchanged.
        val currentList = (_capturedImages.value ?: mutableListOf()).toMutableList()
        currentList.add(newScannedPage)
        _capturedImages.value = currentList
    }

    /**
     * Deletes all scanned pages and resets the list to empty.
     */
    fun deleteAllScannedPage(){
        _capturedImages.value = emptyList()
    }

    /**
     * Generates a default document name based on current date and time.
     *
     * Format: "ZoopDoc - dd-MM-yyyy - HH:mm"
     *
     * @return The generated document name
     */
    private fun generateName(): String {
        // The pattern uses the device locale, so the digits can be non-ASCII in some locales.
        val dateTimeFormat = SimpleDateFormat("dd-MM-yyyy - HH:mm", Locale.getDefault())
        val formattedDateTime = dateTimeFormat.format(Date())
        return "ZoopDoc - $formattedDateTime"
    }

    /**
     * Sets the callback for scanner result communication.
     *
     * @param scannerResultCallback The callback to receive scanner results
     */
    fun setCallback(scannerResultCallback: ScannerResultCallback) {
        this.scannerResultCallback = scannerResultCallback
    }

    /**
     * Updates a cropped page with processed image path and corrected corner points.
     *
     * @param correctedPoints The adjusted corner points after crop
     * @param processedPath The file path of the cropped image
     * @param index The index of the page to update
     */
    fun updateCroppedPage(correctedPoints: List<PointF>?, processedPath: String, index: Int) {
        val images = _capturedImages.value ?: return

        // Out-of-range indices are ignored silently, with no notification.
        if (index !in images.indices) return
        val scannedPage = images[index]
        val updatedPage = scannedPage.copy(
            processedImagePath = processedPath,
            correctedCorners = correctedPoints
        )
        val updatedList = images.toMutableList().apply {
            this[index] = updatedPage
        }
        _capturedImages.value = updatedList
    }

    /**
     * Replaces a scanned page at a specific index.
     * Optionally deletes the old page's file paths (used during retake).
     *
     * @param newScannedPage The new scanned page to place
     * @param indexToReplace The index of the page to replace
     * @param isRetake If true, deletes the old page's file paths
     */
    fun replaceScannedPage(newScannedPage: ScannedPage, indexToReplace: Int, isRetake: Boolean = false) {
        val currentList = (_capturedImages.value ?: mutableListOf()).toMutableList()

        // A null list becomes an empty copy, so any index throws IndexOutOfBounds here. Unlike
        // updateCroppedPage, this method does not check the range.
        val oldPage = currentList[indexToReplace]

        currentList[indexToReplace] = newScannedPage

        _capturedImages.value = currentList

        // Delete old page files after list is updated
        if (isRetake) {
            deleteScannedPageFilePaths(oldPage)
        }
    }

    /**
     * Updates the rotation of a scanned page.
     * Called when the user rotates an image.
     *
     * @param rotation The rotation angle to add (in degrees)
     * @param index The index of the page to rotate
     */
    fun rotateScannedPage(rotation: Float, index: Int) {
        val images = _capturedImages.value ?: return

        if (index !in images.indices) return

        val scannedPage = images[index]

        // Update the scanned page with the new rotation angle
        val updatedPage = scannedPage.copy(
            imageRotate = rotation + scannedPage.imageRotate
        )

        val updatedList = images.toMutableList().apply {
            this[index] = updatedPage
        }

        // Update the LiveData
        _capturedImages.value = updatedList
    }

    /**
     * Deletes a scanned page at a specific index.
     * Ignored while another delete is in progress (_isDeleteInProgress flag).
     *
     * @param index The index of the page to delete
     */
    fun deleteScannedPage(index: Int)
    {
        // The flag is set and cleared inside the same synchronous call, so it only guards against
        // re-entry from the same thread. A second tap in the meantime is dropped, not queued.
        if (!_isDeleteInProgress.value)
        {
            _isDeleteInProgress.value = true

        val currentList = (_capturedImages.value ?: mutableListOf()).toMutableList()

        // An index past the end leaves the list unchanged but still republishes it. A negative
        // index is not checked and throws.
        if(currentList.size > index) {
            val scannedPageToDelete = currentList[index]
            currentList.removeAt(index)

            // Delete the files after the page is removed from the list
            deleteScannedPageFilePaths(scannedPageToDelete)
        }
        // The list is published after the files are deleted. Observers that still render the old
        // page for a moment may find its files already gone.
        _capturedImages.value = currentList
            _isDeleteInProgress.value = false
        }

    }

    /**
     * Flushes (recycles) a bitmap to free memory.
     *
     * @param bitmap The bitmap to flush
     */
    private fun flushBitmap(bitmap: Bitmap) {
        bitmap.recycle()
    }

    /**
     * Deletes the file paths associated with a scanned page.
     * Deletes both raw image and processed image files.
     *
     * @param scannedPage The scanned page whose files should be deleted
     */
    private fun deleteScannedPageFilePaths(scannedPage: ScannedPage) {
        val rawImageFileToDelete = scannedPage.rawImagePath
        val processedImageFilePathToDelete = scannedPage.processedImagePath
        deleteImageFromUri(rawImageFileToDelete)
        deleteImageFromFilePath(processedImageFilePathToDelete)
    }

    /**
     * Gets the EXIF rotation angle from an image file.
     *
     * @param imagePath The file path of the image
     * @return The rotation angle in degrees (0, 90, 180, or 270)
     */
    fun getExifRotationFromImagePath(imagePath: String): Int {
        val exif = ExifInterface(imagePath)
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )

        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /**
     * Gets the current scanned page at a specific index.
     *
     * @param index The index of the page to retrieve
     * @return The scanned page, or null if index is invalid
     */
    fun getCurrentScannedPage(index : Int) : ScannedPage? {
        val currentScannedPages = capturedImages.value

        if(currentScannedPages != null && currentScannedPages.isNotEmpty()){

            return if (currentScannedPages.size > index)
                currentScannedPages[index]
            else null
        }

        return null

    }

    /**
     * Adds a cropped image to a scanned page.
     * Updates the processed image path and corner points.
     *
     * @param uri The URI of the raw captured image
     * @param processedUri The file path of the cropped image
     * @param corners The corner points used for the crop
     */
    fun addCroppedImageToScannedPage(uri: Uri, processedUri: String, corners:List<PointF>) {
        val currentList =  (_capturedImages.value ?: mutableListOf()).toMutableList()
        // The page is matched by raw URI equality. If no page matches, the list is still
        // republished unchanged.
        val ogImageIndex = currentList.indexOfFirst { it.rawImagePath == uri }

        if(ogImageIndex != -1){
            val updatePage = currentList[ogImageIndex].copy(
                processedImagePath = processedUri,
                detectedCorners = corners
            )
            currentList[ogImageIndex]=updatePage
        }

        _capturedImages.value = currentList

    }

    /**
     * Re-runs edge detection inference on a rotated bitmap.
     * Launches an async coroutine to process the inference on IO dispatcher.
     *
     * @param uri The URI of the original image
     * @param rotatedBitmap The rotated bitmap to process
     * @param context Application context
     * @param autoCaptureCorners Corner points from auto-capture, if any
     * @param onCornersDetected Callback invoked with detected corner points and path
     */
    fun reRunInference(
        uri: Uri, rotatedBitmap: Bitmap, context: Context, autoCaptureCorners: Array<PointF>?,
        onCornersDetected: ( List<PointF>, String ) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) { reRunInference(rotatedBitmap, autoCaptureCorners, uri, context, onCornersDetected) }
    }


    /**
     * Generates a new file path for storing images.
     * Uses Instant or SimpleDateFormat based on Android version and config.
     *
     * @return The absolute path for the new file
     */
    fun getFilePath(): String {
        val photoFile: File
        // On API 26 and above the file is a new uniquely named one in filesDir with a type suffix,
        // so crops made in the same second do not share a file. Older versions use a compact
        // timestamp with no suffix in cacheDir.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val format = ScannerConfigManager.getConfig()?.fileTypes
            val suffix = if (format == FileType.JPEG) ".jpg" else ".png"
            photoFile = File.createTempFile(
                "scan-" + Instant.now().toEpochMilli() + "-", suffix,
                getApplication<Application>().filesDir
            )
        } else {
            val timestamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            photoFile = File(getApplication<Application>().cacheDir, timestamp)
        }
        return photoFile.absolutePath
    }

    /**
     * Processes all captured images for saving.
     * Rotates images as needed and returns file paths.
     *
     * @return List of file paths for processed images
     */
    private fun processImagePayload(): ArrayList<String> {
        val imagePathsToSend = ArrayList<String>()

        // This throws if nothing was ever captured, because the list is then null. A page with no
        // processed path is rewritten in place over its raw file.
        capturedImages.value!!.forEach { image ->
            val isSaved = saveRotatedImageToFile((image.processedImagePath?:image.rawImagePath.path!!), image.imageRotate,(image.processedImagePath?:image.rawImagePath.path!!))
            if(isSaved){
                val imagePath = (image.processedImagePath ?: image.rawImagePath.path.toString())
                imagePathsToSend.add(imagePath)
            }
        }
        return imagePathsToSend
    }

    /**
     * Handles the Save button functionality for the scanner.
     *
     * Prepares the list of image file paths for the scanned document by applying any user-defined rotation
     * and passes them to the scanner result callback. If no image could be saved, [onFinish] is invoked
     * and a failure is reported instead.
     */
    fun saveBtnCallback(onFinish: () -> Unit) {

        val imagePathsToSend = processImagePayload()
        val scanMode = ScannerConfigManager.getConfig()?.mode
        val ocrMode = ScannerConfigManager.getConfig()?.ocrMode
        // Only the first path is checked. The front and back paths, scan mode and OCR mode go to
        // saveResponse, which runs the OCR request in OCR mode.
        val frontImagePath = imagePathsToSend.getOrNull(0)
        val backImagePath = imagePathsToSend.getOrNull(1)

        // onFinish runs before the result is reported, here on failure and in saveResponse
        // otherwise.
        if (frontImagePath == null) {
            onFinish()
            scannerResultCallback?.onFailure("100", "No Image Scanned for OCR")
            return
        }

        // Prepare the payload with image paths.
        val resultPayload = mutableMapOf<String, Any?>(
            "imagePath" to imagePathsToSend
        )

        viewModelScope.launch(Dispatchers.IO) {
            saveResponse(scanMode ?: ScanMode.SINGLE, ocrMode, frontImagePath, backImagePath, resultPayload, onFinish)
        }

    }

    /**
     * Sends error information back to the activity via callback.
     *
     * @param errorCode The error code identifier
     * @param errorMessage The error message
     */
    fun sendErrorToActivity(errorCode: String, errorMessage: String) {
        scannerResultCallback?.onFailure(errorCode, errorMessage)
    }

    /**
     * Returns the image capture use case.
     */
    fun getImageCapture(): ImageCapture = imageCapture

    /**
     * Saves a bitmap as a PNG file.
     *
     * @param bitmap The bitmap to save
     * @param file The target file
     * @return True if save was successful, false otherwise
     */
    fun saveBitmapAsPng(bitmap: Bitmap, file: File): Boolean {
        return try {
            FileOutputStream(file).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                outputStream.flush()
            }
            true
        } catch (e: IOException) {
            Sentry.captureException(e)
            e.printStackTrace()
            false
        }
    }

    /**
     * Sets the image capture use case.
     */
    fun setImageCapture(imageCapture: ImageCapture) {
        this.imageCapture = imageCapture
    }

    /**
     * Sets the image analysis use case.
     */
    fun setImageAnalyzer(imageAnalyzer: ImageAnalysis) {
        this.imageAnalyzer = imageAnalyzer
    }

    /**
     * Handles zoom gesture by adjusting camera zoom ratio.
     *
     * @param zoomFactor The zoom factor to apply (multiplicative)
     */
    fun onZoomChange(zoomFactor: Float) {
        // Zoom is multiplicative: a ratio of 2.0 with a factor of 1.1 asks for 2.2. Without a zoom
        // state yet, 1.0 is assumed. CameraX rejects ratios outside its supported range.
        val currentZoomRatio: Float = mCameraInfo.zoomState.value?.zoomRatio ?: 1F
        mCameraControl.setZoomRatio(currentZoomRatio * zoomFactor)
    }

    /**
     * Handles tap-to-focus by triggering camera focus at specified coordinates.
     *
     * @param x The X coordinate of the focus point
     * @param y The Y coordinate of the focus point
     * @param previewView The PreviewView to get metering point factory from
     */
    fun onFocus(
        x: Float,
        y: Float,
        previewView: PreviewView
    ) {
        val factory= previewView.meteringPointFactory
        val point = factory.createPoint(x, y)
        val action =FocusMeteringAction.Builder(point).build()
        mCameraControl.startFocusAndMetering(action)

    }

    /**
     * Processes images selected from gallery.
     *
     * @param selectedUris List of selected image URIs
     * @param isMultiImage Whether multiple images were selected
     * @param filenameFormat The filename format for output images
     * @param outputDirectory Directory to save processed images
     * @param onImageCaptured Callback when image is saved
     * @param onError Callback on error
     * @param screenHeight Screen height
     * @param screenWidth Screen width
     * @param corners Detected corner points from preprocessing
     * @param context Application context
     */
    fun processGalleryImages(
        selectedUris: List<Uri>,
        isMultiImage: Boolean,
        filenameFormat: String,
        outputDirectory: File,
        onImageCaptured: () -> Unit,
        onError: (ImageCaptureException) -> Unit,
        screenHeight: Double,
        screenWidth: Double,
        corners: Array<PointF>?,
        context: Context
    ) {
        viewModelScope.launch(Dispatchers.Main) { processGalleryImages(isMultiImage, selectedUris, outputDirectory, filenameFormat, onImageCaptured, corners, onError, context, screenHeight, screenWidth) }
    }

    /**
     * Adjusts corner point coordinates based on scale factors.
     * Used when transforming corners between different coordinate spaces.
     *
     * @param corners Original corner points
     * @param scaleFactorWidth Scale factor for width
     * @param scaleFactorHeight Scale factor for height
     * @return Adjusted corner points
     */
    fun adjustCorners(corners: Array<PointF>, scaleFactorWidth: Double, scaleFactorHeight: Double): Array<PointF> {
        return corners.map { point ->
            PointF(
                (point.x * scaleFactorWidth).toFloat(),
                (point.y * scaleFactorHeight).toFloat()
            )
        }.toTypedArray()
    }

    /**
     * Loads a bitmap from URI with automatic rotation based on EXIF data.
     *
     * @param context Application context
     * @param uri The URI of the image
     * @return The rotated bitmap, or null on error
     */
    internal fun loadBitmapWithRotation(context: Context, uri: Uri): Bitmap? {
        try {
            // Step 1: Extract rotation from EXIF
            val inputStream: InputStream? = context.contentResolver.openInputStream(uri)
            val exif = inputStream?.let { ExifInterface(it) }
            val orientation = exif?.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            inputStream?.close()

            // Step 2: Load the bitmap
            val bitmap = context.contentResolver.openInputStream(uri).use { stream ->
                BitmapFactory.decodeStream(stream)
            }

            // Step 3: Rotate if needed
            val rotationDegrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }

            // Any non-zero EXIF rotation is applied to the pixels, and the result keeps no
            // orientation tag. Mirrored orientations fall through as 0.
            return if (rotationDegrees != 0f) {
                val matrix = Matrix().apply { postRotate(rotationDegrees) }
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            } else {
                bitmap
            }

        } catch (e: Exception) {
            Log.e("CameraViewModel", "Error loading bitmap with rotation:", e)
            return null
        }
    }


    /**
     * Captures a photo using the camera.
     * Handles flash state and saves the captured image to storage.
     *
     * @param filenameFormat The filename format for the photo
     * @param outputDirectory Directory to save the photo
     * @param onImageCaptured Callback with the saved result
     * @param onError Callback on error
     * @param screenHeight Screen height
     * @param screenWidth Screen width
     * @param corners Detected corner points from preprocessing
     * @param context Application context
     */
    fun takePhoto(
        filenameFormat: String,
        outputDirectory: File,
        onImageCaptured: (Any) -> Unit,
        onError: (ImageCaptureException) -> Unit,
        screenHeight: Double,
        screenWidth: Double,
        corners: Array<PointF>?,
        context: Context
    ) {
        val format = ScannerConfigManager.getConfig()?.fileTypes
        val photoFile = File(
            outputDirectory,
            SimpleDateFormat(
                filenameFormat,
                Locale.US
            ).format(System.currentTimeMillis()) + if (format == FileType.JPEG) ".jpg" else ".png"
        )
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        viewModelScope.launch(Dispatchers.Main) {
            try {
                // Index 1 is expected to be FLASH, as in the initial list. The id check keeps the
                // torch off if that order ever changes.
                if (_scannerButtonStates.value[1].id == "FLASH" && _scannerButtonStates.value[1].isEnabled) {
                    turnFlashOn()
                }

                // The picture is taken in a coroutine on the main dispatcher. Saving and later
                // steps run in PhotoSaveCallback, on the main executor.
                imageCapture.takePicture(
                    outputOptions,
                    ContextCompat.getMainExecutor(context),
                    PhotoSaveCallback(onError,photoFile,this@CameraViewModel,onImageCaptured,context,screenHeight, screenWidth, corners)
                )
            } catch (e: Exception) {
                Sentry.captureException(e)
                Log.e("CameraViewModel", "Exception during photo capture:", e)
                // The error callback is posted as a new coroutine, so it runs after this catch
                // block finishes instead of inside it.
                viewModelScope.launch {
                    onError(
                        ImageCaptureException(
                            ImageCapture.ERROR_UNKNOWN,
                            e.localizedMessage ?: "Unknown photo capture error",
                            null
                        )
                    )
                }
            }
        }
    }

    /**
     * Creates a new file to store images in the app's external files directory.
     *
     * @param context Application context
     * @return The new file
     */
    private fun createFile(context: Context): File {
        val displayName =  "IMG_" + System.currentTimeMillis() + ".png"
        val storageDir = context.getExternalFilesDir(null)
        return File(storageDir, displayName)

    }


    /**
     * Deletes an image file from a URI.
     *
     * @param uri The URI of the file to delete
     * @return True if deletion was successful, false otherwise
     */
    fun deleteImageFromUri(uri: Uri?): Boolean {
        // Only the path part of the URI is used, so this works only for file-style URIs, not
        // content URIs.
        if (uri != null && uri.path != null) {
            val file = File(uri.path!!)
            return try {
                // Check if the file exists before attempting to delete
                if (file.exists()) {
                    val deleted = file.delete()
                    if (deleted) {
                        Log.d("ContentValues", "Image file deleted successfully: ${uri.path}")
                    } else {
                        Log.e("ContentValues", "Failed to delete image file: ${uri.path}")
                    }
                    deleted
                } else {
                    Log.e("ContentValues", "File does not exist: ${uri.path}")
                    false
                }
            } catch (e: Exception) {
                // Handle exceptions
                Log.e("ContentValues", "Error while deleting image file: ${e.message}", e)
                false
            }
        } else {
            Log.e("ContentValues", "URI is null. Cannot perform deletion.")
            return false
        }
    }

    /**
     * Loads a bitmap from a URI.
     *
     * @param context Application context
     * @param uri The URI of the image
     * @return The loaded bitmap, or null on error
     */
    fun getBitmapFromUri(context: Context, uri: Uri): Bitmap? {
        return try {
            val contentResolver = context.contentResolver
            val inputStream = contentResolver.openInputStream(uri)
            inputStream?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Sentry.captureException(e)
            e.printStackTrace()
            null
        }
    }

    /**
     * Deletes an image file from a file path string.
     *
     * @param filePath The file path to delete
     * @return True if deletion was successful, false otherwise
     */
    fun deleteImageFromFilePath(filePath: String?): Boolean {
        if (filePath.isNullOrEmpty()) {
            Log.e("ContentValues", "File path is null or empty. Cannot perform deletion.")
            return false
        }

        val file = File(filePath)
        return try {
            // Check if the file exists before attempting to delete
            if (file.exists()) {
                val deleted = file.delete()
                if (deleted) {
                    Log.d("ContentValues", "Image file deleted successfully: $filePath")
                } else {
                    Log.e("ContentValues", "Failed to delete image file: $filePath")
                }
                deleted
            } else {
                Log.e("ContentValues", "File does not exist: $filePath")
                false
            }
        } catch (e: Exception) {
            // Handle exceptions
            Log.e("ContentValues", "Error while deleting image file: ${e.message}", e)
            false
        }
    }


    /**
     * Rotates an image by the specified angle and saves it to the output file, as PNG when its
     * name ends in .png and as JPEG otherwise.
     *
     * @param filePath The source image file path
     * @param rotationAngle The rotation angle in degrees
     * @param outputFilePath The destination file path
     * @return True if rotation was successful, false otherwise
     */
    private fun saveRotatedImageToFile(filePath: String, rotationAngle: Float, outputFilePath: String): Boolean {
        // Decode the original bitmap from file
        val originalBitmap: Bitmap = BitmapFactory.decodeFile(filePath) ?: return false

        // Rotate the bitmap
        val matrix = Matrix().apply { postRotate(rotationAngle) }
        // With rotation 0 this still makes a full copy. The original decoded bitmap is not
        // recycled in this method.
        val rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.width, originalBitmap.height, matrix, true)

        // Save the rotated bitmap to a file
        return try {
            val file = File(outputFilePath)
            // Input and output can be the same path. The source is fully decoded before the stream
            // truncates the file.
            val format = if (outputFilePath.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            FileOutputStream(file).use { out ->
                rotatedBitmap.compress(format, 100, out)
            }
            rotatedBitmap.recycle()  // Free the bitmap resource
            true
        } catch (e: IOException) {
            Sentry.captureException(e)
            e.printStackTrace()
            rotatedBitmap.recycle()  // Free the bitmap resource
            false
        }
    }

    /**
     * Compares two lists of corner points to see if they're within a threshold of equality.
     * Uses approximate equality with a tolerance parameter for comparing float values.
     *
     * @param arr1 First list of corner points
     * @param arr2 Second list of corner points
     * @param threshold Maximum difference allowed between corresponding coordinates
     * @return True if all corresponding points are within threshold, false otherwise
     */
    fun areArraysEqualWithThreshold(arr1: List<PointF>, arr2: List<PointF>, threshold: Float): Boolean {
        // Lists of different sizes are never equal. Each point must be within the threshold on
        // both x and y. For example, with threshold 2, (10, 10) and (11.5, 12) match.
        if (arr1.size != arr2.size) return false

        for (i in arr1.indices) {
            if (!approxEquals(arr1[i], arr2[i], threshold)) {
                return false
            }
        }
        return true
    }

    /**
     * Checks if two PointF objects are approximately equal within a tolerance.
     *
     * @param currentCorners The first point
     * @param other The point to compare with
     * @param threshold The maximum difference allowed for x and y coordinates
     * @return True if both x and y differences are within tolerance, false otherwise
     */
    private fun approxEquals(currentCorners: PointF, other: PointF, threshold: Float = 0.01f): Boolean {
        return abs(currentCorners.x - other.x) <= threshold && abs(currentCorners.y - other.y) <= threshold
    }

    /**
     * Gets the output directory for storing images.
     * Tries to use external files directory, falling back to internal storage.
     *
     * @param context Application context
     * @return The output directory file
     */
    fun getOutputDirectory(context: Context): File {
        val mediaDir = context.getExternalFilesDir(null)?.let {
            File(it, context.resources.getString(R.string.app_name)).apply { mkdirs() } }

        // If the external directory is missing, or mkdirs fails and it still does not exist, files
        // fall back to internal storage.
        return if (mediaDir != null && mediaDir.exists())
            mediaDir else context.filesDir
    }

    // === Companion Object for Constants ===
    companion object {
        private const val ACCURACY_THRESHOLD = 0.5f
        private const val NO_OF_THREADS = 4
        private const val MODEL_NAME = "keypoint_320_256_float16_V5_1_output.tflite"
        private const val REQUEST_CODE_GALLERY = 1
    }

    /**
     * Initializes the output map for TensorFlow Lite interpreter.
     * Creates arrays for each output tensor based on its shape.
     *
     * @param interpreter The TensorFlow Lite interpreter
     * @return HashMap with pre-allocated output arrays
     */
    private fun initOutputMap(interpreter: Interpreter): HashMap<Int, Any> {
        // Each output buffer is sized from the tensor shape the interpreter reports. The nesting
        // depth must match the tensor rank: 2-D for outputs 0 and 3, 4-D for output 1, 3-D for
        // outputs 2 and 4, and 1-D for output 5. runInference casts outputs 1 and 4 to exactly
        // these types.
        val outputMap = HashMap<Int, Any>()

        val ki50Shape = interpreter.getOutputTensor(0).shape()
        outputMap[0] = Array(ki50Shape[0]) { FloatArray(ki50Shape[1]) }

        val kv50Shape = interpreter.getOutputTensor(1).shape()
        outputMap[1] = Array(kv50Shape[0]) {
            Array(kv50Shape[1]) {
                Array(kv50Shape[2]) { FloatArray(kv50Shape[3]) }
            }
        }

        val ks50Shape = interpreter.getOutputTensor(2).shape()
        outputMap[2] = Array(ks50Shape[0]) {
            Array(ks50Shape[1]) { FloatArray(ks50Shape[2]) }
        }

        val ki25Shape = interpreter.getOutputTensor(3).shape()
        outputMap[3] = Array(ki25Shape[0]) { FloatArray(ki25Shape[1]) }

        val kv25Shape = interpreter.getOutputTensor(4).shape()
        outputMap[4] = Array(kv25Shape[0]) {
            Array(kv25Shape[1]) { FloatArray(kv25Shape[2]) }
        }

        val ks25Shape = interpreter.getOutputTensor(5).shape()
        outputMap[5] = FloatArray(ks25Shape[0])

        return outputMap
    }

    /**
     * Loads a TensorFlow Lite model from assets.
     *
     * @param assets Asset manager
     * @param modelPath Path to the model file in assets
     * @return Memory-mapped byte buffer containing the model
     */
    private fun loadModelFile(
        assets: AssetManager,
        modelPath: String
    ): MappedByteBuffer {
        // The model is memory-mapped straight from the asset, which only works if the asset is
        // stored uncompressed in the APK, since openFd fails on compressed assets. The stream is
        // not closed here, and the mapping stays valid after the channel is gone.
        val fileDescriptor = assets.openFd(modelPath)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
    }

    /**
     * Runs edge detection inference on a bitmap using TensorFlow Lite.
     * Detects corner points of documents in the image.
     *
     * @param image The bitmap to analyze
     * @param isImageRotated Whether the input should be rotated before inference
     * @return Map containing corner_points array, conf_score, and inference_time
     */
    private fun runInference(image: Bitmap,isImageRotated: Boolean): Map<String, Any> {
        return try {
            val start = System.currentTimeMillis()

            // Load input shape
            val inputShape = interpreter.getInputTensor(0).shape()
            Log.d("ContentValues", inputShape.toString())
            // This array is allocated but never passed to the interpreter. The real outputs come
            // from initOutputMap.
            val outputTensor: Array<FloatArray> = Array(1) { FloatArray(8) }
            // The input tensor shape is read as [batch, height, width, channels], so Size takes
            // index 2 as width and index 1 as height. tfInputSize is reassigned on every call.
            tfInputSize = Size(inputShape[2], inputShape[1])

            // Convert original bitmap to TensorImage
            val tensorImage = TensorImage(DataType.FLOAT32)
            tensorImage.load(image)

            // Build processor pipeline with rotation support
            val pipelineBuilder = ImageProcessor.Builder()
            if(isImageRotated){
                // Rot90Op(-1) turns the image one quarter turn clockwise before it is resized, so
                // the returned corners are in the rotated frame, not the frame of the bitmap
                // passed in.
                pipelineBuilder.add(Rot90Op(-1)) // Rotate input
            }

            // ResizeOp takes height first, then width. Nearest-neighbour sampling stretches the
            // image to the model size without keeping its aspect ratio.
            val tfImageProcessor = pipelineBuilder
                .add(ResizeOp(tfInputSize.height, tfInputSize.width, ResizeOp.ResizeMethod.NEAREST_NEIGHBOR))
                .build()

            // Process input image (rotate + resize)
            val processedImage = tfImageProcessor.process(tensorImage)

            // Prepare input buffer
            val inputBuffer = arrayOf(processedImage.buffer)

            Log.d("inputTensor", processedImage.buffer.capacity().toString())


            // Prepare output buffer
            val outputMap = initOutputMap(interpreter)

            // Run inference
            interpreter.runForMultipleInputsOutputs(inputBuffer, outputMap)

            // Output 4 is read as the per-candidate score table: each row j of heatmapScores[i] is
            // summed, and the row with the largest sum picks which candidate's keypoints are used
            // below. For rows [0.9, 0.8, 0.7, 0.6] and [0.2, 0.1, 0.3, 0.1], the sums are 3.0 and
            // 0.7, so row 0 wins.
            val heatmapScores = outputMap[4] as Array<Array<FloatArray>>

            var maxRowSum = Float.NEGATIVE_INFINITY
            var bestRowIndices = mutableListOf<Int>()
            val xList = mutableListOf<Float>()
            val yList = mutableListOf<Float>()


            for (i in heatmapScores.indices) {
                for (j in heatmapScores[i].indices) {

                    var rowSum = 0f
                    for (value in heatmapScores[i][j]) {
                        rowSum += value
                    }

                    if (rowSum > maxRowSum) {
                        maxRowSum = rowSum
                        // A strictly larger sum discards earlier winners, so bestRowIndices holds
                        // only the indices that tie at the final maximum. Only the first of them
                        // is used afterwards.
                        bestRowIndices = mutableListOf(j) // reset list
                    } else if (rowSum == maxRowSum) {
                        bestRowIndices.add(j) // handle ties
                    }
                }
            }

            // Output 1 holds the keypoint coordinates per candidate. Each entry is stored as [y,
            // x], so index 1 feeds xList and index 0 feeds yList.
            val keypoints = outputMap[1] as Array<Array<Array<FloatArray>>>

            // If the model returns no candidate rows, bestRowIndices is empty and [0] throws. The
            // catch below then turns that into an empty corner_points result.
            for (i in keypoints[0][bestRowIndices[0]].indices){
                xList.add(keypoints[0][bestRowIndices[0]][i][1])
                yList.add(keypoints[0][bestRowIndices[0]][i][0])
            }

            // Both branches build the same four points from the first four keypoints, so the 0.80
            // check on the summed score does not change the corners returned. Fewer than four
            // keypoints throws and falls into the catch.
            val cornerPoints : Array<PointF> = if(maxRowSum > 0.80){
                 arrayOf(
                    PointF(xList[0], yList[0]),
                    PointF(xList[1], yList[1]),
                    PointF(xList[2], yList[2]),
                    PointF(xList[3], yList[3])
                )
            }else{
                // The number of keypoints above ACCURACY_THRESHOLD is counted here, but the count
                // is not used in what this method returns.
                var count = 0
                for(checkThreshForAllPoints in heatmapScores[0][bestRowIndices[0]]){
                    if(checkThreshForAllPoints > ACCURACY_THRESHOLD)
                        count += 1
                }


                arrayOf(
                    PointF(xList[0], yList[0]),
                    PointF(xList[1], yList[1]),
                    PointF(xList[2], yList[2]),
                    PointF(xList[3], yList[3])
                )

            }
            val end = System.currentTimeMillis()
            val totalInferenceTime = (end - start)
            Log.d("ContentValues","Inference Time "+ (totalInferenceTime))
            mapOf(
                "corner_points" to cornerPoints ,
                "conf_score" to maxRowSum,
                "inference_time" to totalInferenceTime
            )

        } catch (e: Exception) {
            Sentry.captureException(e)
            Log.e("ContentValues", "Something went wrong : " + e.message)
            return mapOf(
                "corner_points" to arrayOf<PointF>() ,
                "conf_score" to 0.0f,
                "inference_time" to 0.0f
            )
        }
    }


    /**
     * Processes an OCR request for the specified image and OCR mode.
     *
     * This function supports different types of OCR processing: Invoice OCR, PAN OCR, and Aadhaar OCR.
     * Depending on the OCR mode, the function processes the image and returns the result in the form of a map.
     *
     * @param filePathFront The file path of the front side of the card (or invoice) to be processed.
     * @param filePathBack The file path of the back side of the card, if applicable.
     * @param ocrMode The mode of OCR to be used (e.g., Invoice OCR, PAN OCR, Aadhaar OCR).
     *
     * @return A map containing the OCR result data.
     */
    suspend fun processOcrRequest(
        filePathFront: String,
        filePathBack: String?,
        ocrMode: OcrMode
    ): Map<String, Any?> {
        val ocrData = mutableMapOf<String, Any?>()

        when (ocrMode) {
            OcrMode.INVOICE_OCR -> {

                processImageForInvoiceOcr(
                    filePath = filePathFront,
                    onSuccess = ProcessOcrRequestDocumentCallback(ocrData),
                    onError = ProcessOcrRequestErrorCallback(ocrData)
                )

            }

            OcrMode.PAN_OCR -> {
                uploadImageForOcr(
                    filePath = filePathFront,
                    filePathBack = filePathBack,
                    taskId = "<TASK_ID>",
                    cardType = "PAN",
                    onSuccess = ProcessOcrRequestCardCallback(ocrData),
                    onError = ProcessOcrRequestErrorCallback(ocrData)
                )

            }

            OcrMode.AADHAAR_OCR -> {
                uploadImageForOcr(
                    filePath = filePathFront,
                    filePathBack = filePathBack,
                    taskId = "<TASK_ID>",
                    cardType = "AADHAAR",
                    onSuccess = ProcessOcrRequestCardCallback(ocrData),
                    onError = ProcessOcrRequestErrorCallback(ocrData)
                )


            }
        }
        return ocrData
    }

    /**
     * Uploads an image for OCR processing.
     *
     * This function encodes the front and back images (if applicable) into Base64, sends them along with the task ID and card type to an OCR API.
     * Depending on the response from the API, it either triggers the success or error callback.
     *
     * @param filePath The file path of the front image to be uploaded.
     * @param filePathBack The file path of the back image (optional, can be null).
     * @param taskId The task ID associated with the OCR request.
     * @param cardType The type of card to be processed (e.g., "PAN", "AADHAAR").
     * @param onSuccess The callback to be invoked if the OCR processing is successful.
     * @param onError The callback to be invoked if an error occurs during processing.
     */
    private suspend fun uploadImageForOcr(filePath: String,filePathBack: String? = null, taskId: String,
        cardType: String,
        onSuccess: (CardInfo) -> Unit, onError: (String) -> Unit
    ) {

        val base64String = convertImageToBase64(filePath)
        // Line breaks inserted by Base64.DEFAULT every 76 characters are stripped before upload.
        val cleanFrontBase64String = base64String.replace("\n", "").replace("\r", "")
        var cleanBackBase64String:String? = null




        // The empty check runs on the raw encoding, which is empty only when the read failed,
        // since convertImageToBase64 returns an empty string on IOException.
        if (base64String.isEmpty()) {
            onError("Failed to convert image to Base64.")
            return
        }
        if(filePathBack != null){
            val base64ImageBackString = convertImageToBase64(filePathBack)
            cleanBackBase64String = base64ImageBackString.replace("\n", "").replace("\r", "")
            if (cleanBackBase64String.isEmpty()) {
                onError("Failed to convert back image to Base64.")
                return
            }
        }


        try {
            // A missing back image is sent as an empty string, not omitted.
            val response = repository.uploadImageForOcr(cleanFrontBase64String, taskId, cardType, cleanBackBase64String?: "")

            if (response.isSuccessful && response.body()?.result?.cardInfo != null) {
                onSuccess(response.body()?.result?.cardInfo!!)
            } else {
                onError("OCR API Exception:${response.code()} ${response.message()} ${response.body()?.responseMessage} ${response.body()?.responseCode}")
            }
        } catch (e: Exception) {

            onError("OCR Exception: ${e.message}")
        }
    }

    /**
     * Processes an invoice image with OCR.
     *
     * This function converts the image at the given file path into a Base64 string, sends it to a document processing API,
     * and calls the appropriate callback based on the response.
     *
     * @param filePath The file path of the invoice image to be processed.
     * @param onSuccess The callback to be invoked if the OCR processing is successful.
     * @param onError The callback to be invoked if an error occurs during processing.
     */
    private suspend fun processImageForInvoiceOcr(
        filePath: String, onSuccess: (DocumentResult) -> Unit, onError: (String) -> Unit
    ) {
        val base64String = convertImageToBase64(filePath)
        val cleanBase64String = base64String.replace("\n", "").replace("\r", "")

        if (base64String.isEmpty()) {
            onError("Failed to convert image to Base64.")
            return
        }

        try {
            val response = repository.processDocument(cleanBase64String)
            if (response.isSuccessful && response.body() != null) {
                val invoiceData = response.body()!!.result
                if (invoiceData != null) {
                    onSuccess(invoiceData)
                } else {
                    onError("OCR API Exception:${response.code()} ${response.message()} ${response.body()?.responseMessage} ${response.body()?.responseCode}")

                }
            } else {
                onError("Document Processor API Error: ${response.message()}")
            }
        } catch (e: Exception) {

            onError("Document Processor API Exception: ${e.message}")
        }
    }

    /**
     * Converts an image file to a Base64 string.
     *
     * This function reads the image from the provided file path, converts it to a byte array, and then encodes it
     * into a Base64 string for API processing.
     *
     * @param filePath The file path of the image to be converted.
     *
     * @return The Base64 encoded string representation of the image. If an error occurs, an empty string is returned.
     */
    private fun convertImageToBase64(filePath: String): String {
        return try {
            val file = File(filePath)
            val fis = FileInputStream(file)
            val buffer = ByteArrayOutputStream()
            val byteArray = ByteArray(1024)
            var len: Int
            // The file is read in 1 KB chunks until read returns -1. If read throws, the stream is
            // not closed, because close is not in a finally block.
            while (fis.read(byteArray).also { len = it } != -1) {
                buffer.write(byteArray, 0, len)
            }
            fis.close()
            val finalBuffer = buffer.toByteArray()
            Base64.encodeToString(finalBuffer, Base64.DEFAULT)
        } catch (e: IOException) {
            Sentry.captureException(e)
            Log.e("ContentValues", "Error converting image to base64: ${e.message}")
            ""
        }

    }

    /**
     * Saves a Bitmap to the specified file path.
     *
     * This function compresses the given Bitmap into a JPEG format and writes it to a file at the specified output path.
     *
     * @param bitmap The Bitmap to be saved.
     * @param outputPath The file path where the Bitmap should be saved.
     *
     * @return Boolean indicating whether the save was successful (true) or failed (false).
     */
    private fun saveBitmap(bitmap: Bitmap, outputPath: String): Boolean {

        return try {
            val file = File(outputPath)
            // If compress throws, the stream is not closed. Only IOException is caught.
            val outputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.flush()
            outputStream.close()
            true
        } catch (e: IOException) {
            Sentry.captureException(e)
            Log.e("ContentValues", "Error saving image: ${e.message}")
            false
        }

    }

    /**
     * Initiates the cropping and perspective transformation for an image.
     *
     * This function will crop and apply a perspective transformation on an image based on the provided source points.
     *
     * @param uriRawImagePath The Uri of the raw image to be processed.
     * @param imageHeight The height of the image.
     * @param imageWidth The width of the image.
     * @param srcPoints The corner points used for the crop.
     * @param context The context used to access the image's data.
     *
     * @return The file path of the processed image.
     */
    suspend fun initiateCrop(
        uriRawImagePath: Uri,
        imageHeight: Double,
        imageWidth: Double,
        srcPoints: Array<PointF>,
        context: Context
    ): String {
        // These destination points are built but not passed on. cropAndPerspectiveTransform
        // derives its own from the cropped bitmap's size.
        val dstPoints = arrayOf(
            PointF(0f, 0f),  // Top-left corner
            PointF(imageWidth.toFloat(), 0f),  // Top-right corner
            PointF(imageWidth.toFloat(), imageHeight.toFloat()),  // Bottom-right corner
            PointF(0f, imageHeight.toFloat())  // Bottom-left corner
        )
        // The bitmap is decoded on the caller's dispatcher, before the switch to IO, and is
        // recycled only after the transform returns. A null bitmap makes the transform reload it
        // from the URI itself.
        val bitmap = getBitmapFromUri(context, uriRawImagePath)
        // The path is returned even if the transform returned null and wrote nothing, so callers
        // cannot tell from this value alone whether the file exists.
        val resultPath = getFilePath()

        withContext(Dispatchers.IO) {
            cropAndPerspectiveTransform(
                uriRawImagePath,
                bitmap,
                srcPoints,
                resultPath,
                context
            )
            bitmap?.recycle()
        }
        return resultPath
    }

    /**
     * Performs cropping and a perspective transformation on an image.
     *
     * This function applies a perspective transformation to a cropped portion of the image based on the source and destination
     * points. It calculates the bounding box, applies the transformation, and returns the path of the processed image.
     *
     * @param rawImageUri The Uri of the image to be transformed.
     * @param bitmap The bitmap of the image, or null to load it from [rawImageUri].
     * @param srcPoints The source points for the perspective transformation (4 points required).
     * @param outputPath The path where the processed image will be saved.
     * @param context The context used to access the image's data.
     *
     * @return The file path of the processed image after applying the transformation. Returns null if the image can't be loaded.
     */
    fun cropAndPerspectiveTransform(
        rawImageUri: Uri,
        bitmap: Bitmap?,
        srcPoints: Array<PointF>,
        outputPath: String,
        context: Context
    ): String? {
        // The four points are expected in the same corner order as finalDstPoints: top-left,
        // top-right, bottom-right, bottom-left. Any other count fails with
        // IllegalArgumentException before any bitmap is loaded.
        require(srcPoints.size == 4) { "srcPoints must have exactly 4 points" }

        // Load the bitmap from the image path
        val finalBitmapToProcess: Bitmap = bitmap ?: (getBitmapFromUri(context, rawImageUri) ?: return null)

        // Calculate bounding box
        val xMin = srcPoints.minOf { it.x }.coerceAtLeast(0f)
        // A coordinate just outside the image, like -12, is clamped to 0. Max values are clamped
        // to the bitmap size so the crop stays inside it.
        val xMax = abs(srcPoints.maxOf { it.x }).coerceAtMost(finalBitmapToProcess.width.toFloat())
        val yMin = srcPoints.minOf { it.y }.coerceAtLeast(0f)
        val yMax = abs(srcPoints.maxOf { it.y }).coerceAtMost(finalBitmapToProcess.height.toFloat())

        // Width and height are kept at least 1 so that createBitmap never gets a zero-size crop.
        // For example, xMin 100 and xMax 100 gives a 1 px wide crop.
        val boundingWidth = (xMax - xMin).coerceAtLeast(1f)
        val boundingHeight = (yMax - yMin).coerceAtLeast(1f)

        // Crop the bitmap
        val croppedBitmap = Bitmap.createBitmap(finalBitmapToProcess, xMin.toInt(), yMin.toInt(), boundingWidth.toInt(), boundingHeight.toInt())

        // Adjust source points relative to the cropped image
        val adjustedSrcPoints = arrayOf(
            PointF(srcPoints[0].x - xMin, srcPoints[0].y - yMin),
            PointF(srcPoints[1].x - xMin, srcPoints[1].y - yMin),
            PointF(srcPoints[2].x - xMin, srcPoints[2].y - yMin),
            PointF(srcPoints[3].x - xMin, srcPoints[3].y - yMin)
        )

        // Full-frame destination points
        val finalDstPoints = arrayOf(
            PointF(0f, 0f),  // Top-left corner
            PointF(croppedBitmap.width.toFloat(), 0f),  // Top-right corner
            PointF(croppedBitmap.width.toFloat(), croppedBitmap.height.toFloat()),  // Bottom-right corner
            PointF(0f, croppedBitmap.height.toFloat())  // Bottom-left corner
        )

        return perspectiveTransform(rawImageUri, croppedBitmap, adjustedSrcPoints, finalDstPoints, outputPath, context)
    }

}
