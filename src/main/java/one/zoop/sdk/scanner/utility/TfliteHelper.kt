package one.zoop.sdk.scanner.utility

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.util.Log
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.navigation.NavController
import io.sentry.Sentry
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.Arrays
import one.zoop.sdk.scanner.ndk.NdkConnector
import one.zoop.sdk.scanner.ui.core.components.crop_handler.DrawView
import one.zoop.sdk.scanner.utils.EncryptionUtil
import one.zoop.sdk.scanner.viewmodel.CameraViewModel
import one.zoop.sdk.scanner.viewmodel.CornerPointStatus
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Delegate
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.nnapi.NnApiDelegate
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.Rot90Op

class TfliteHelper(private val application: Application) {

    companion object {
        private val TAG = TfliteHelper::class.java.simpleName

        private const val ACCURACY_THRESHOLD = 0.5f

        // number of threads for the tflite interpreter
        private const val NO_OF_THREADS = 4

        // input model name
        private const val ENC_MODEL_FILE_NAME: String = "enc_model.enc"
        private const val MODEL_FILE_NAME = "keypoint_320_256_float16_V5_1_output.tflite"


        /**
         * Time tracker variables
         * Time is maintained in milliseconds (msec)
         * NOT_DETECTED_THRESHOLD is the time without a steady detection, after which
         * the prompt state changes to NOT_FOUND
         * DETECTED_THRESHOLD is the time a steady detection has to last, after which capture action is performed
         * to capture the actual image and not just preview
         * **/
        private const val NOT_DETECTED_THRESHOLD = 10000
        private const val DETECTED_THRESHOLD = 2500

        /**
         * Integer division: 2500 ms of detection at 250 ms per inference gives 10 frames.
         */
        private fun getDetectedThreshold(inferenceTime: Long, detectedTime: Int): Int {
            return (detectedTime / inferenceTime).toInt()
        }

        private fun getNotDetectedThreshold(inferenceTime: Int, notDetectedTime: Int): Int {
            return notDetectedTime / inferenceTime
        }
    }

    // initialize TFlite interpreter
    private var interpreter: Interpreter =
        Interpreter(loadEncModel(), Interpreter.Options().setNumThreads(NO_OF_THREADS))

    // representation of input tensor shape as a Size
    private val tfInputSize: Size

    init {
        // read the input tensor shape from the interpreter
        interpreter.run {
            // get the shape (dimensions) of the input
            val shape = getInputTensor(0).shape()
            // logging the shape
            Log.d(TAG, shape.toString())
            // create a Size object representing the input tensor's size based on shape
            tfInputSize = Size(shape[2], shape[1])
        }
    }

    private fun getTfliteDelegate(): Delegate {
        return NnApiDelegate()
    }

    /**
     * loadModelFile function memory-maps the plain model file from the assets
     * **/
    private fun loadModelFile(): MappedByteBuffer {
        val fileDescriptor = application.assets.openFd(MODEL_FILE_NAME)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        // The asset is mapped from its start offset for its declared length, so this works only
        // for an asset stored uncompressed.
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
    }

    /**
     * loadEncModel function opens the encrypted model file
     * and decrypts it into a buffer that is then assigned to the interpreter
     * **/
    private fun loadEncModel(): MappedByteBuffer {
        val inputStream = application.assets.open(ENC_MODEL_FILE_NAME)

        // decrypt
        val modelPassword = NdkConnector.getModelPass()
        val decryptUtil = EncryptionUtil()
        val decryptedBuffer =
            decryptUtil.decryptStreamAsByteBuffer(modelPassword, inputStream)
        // Throws a NullPointerException when decryption yields no buffer, so building the
        // interpreter fails during construction.
        return decryptedBuffer!!
    }

    fun closeTflite() {
        interpreter.close()
    }


    /**
     * converting Bitmap image to ByteBuffer
     * @param bitmap (Bitmap) : image bitmap
     * @return (ByteBuffer) : converted bytebuffer image
     * **/
    fun convertBitmapToByteBuffer(bitmap: Bitmap): ByteBuffer {
        // Model input shape
        val modelInputShape = intArrayOf(1, bitmap.height, bitmap.width, 3)

        // Allocate a direct ByteBuffer based on the shape
        val byteSize = modelInputShape[1] * modelInputShape[2] * modelInputShape[3]
        // One 4-byte float per channel. For example, a 256x320 bitmap needs 256 * 320 * 3 * 4 =
        // 983040 bytes.
        val byteBuffer =
            ByteBuffer.allocateDirect(byteSize * 4) // 4 bytes per float, 3 channels (RGB)

        // Set byte order to native order for better performance
        byteBuffer.order(ByteOrder.nativeOrder())

        // Convert Bitmap to ByteBuffer (float format assuming model requires float input)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        // Writes pixels in row-major order as interleaved R, G, B floats. This matches the [1,
        // height, width, 3] layout.
        for (pixel in pixels) {
            // Extract RGB values from the ARGB pixel integer, kept in the [0, 255] range
            val r = (pixel shr 16 and 0xFF).toFloat()
            val g = (pixel shr 8 and 0xFF).toFloat()
            val b = (pixel and 0xFF).toFloat()

            // Place the RGB values in the ByteBuffer
            byteBuffer.putFloat(r)
            byteBuffer.putFloat(g)
            byteBuffer.putFloat(b)
        }

        // Rewind the ByteBuffer before using it
        byteBuffer.rewind()

        return byteBuffer
    }


    /**
     * Builds new PointF objects, so later in-place scaling of the source points cannot change the
     * copy.
     */
    private fun copyPointsArray(original: Array<PointF>): Array<PointF> {
        val copiedArray = Array(original.size) { PointF(0f, 0f) }
        for (i in original.indices) {
            copiedArray[i].x = original[i].x
            copiedArray[i].y = original[i].y
        }
        return copiedArray
    }


    /**
     * approxEquals function checks if a given pointf object is approximately equal to other
     * pointff object:
     * @param currentCorners (PointF) : the first PointF object to compare
     * @param other (PointF) : the second PointF object to compare
     * @param threshold (float) :the maximum allowed difference in x and y coordinates between the two points
     * **/
    private fun approxEquals(currentCorners: PointF, other: PointF, threshold: Float = 0.01f): Boolean {
        // checks whether the absolute difference between x-coordinates and y-coordinates is less than or equal to the threshold
        return Math.abs(currentCorners.x - other.x) <= threshold && Math.abs(currentCorners.y - other.y) <= threshold
    }

    // Function to check if two arrays of PointF are equal with a custom threshold
    private fun areArraysEqualWithThreshold(arr1: Array<PointF>, arr2: Array<PointF>, threshold: Float): Boolean {
        // Arrays of different length never count as equal, so an empty detection never matches the
        // drawn corners.
        if (arr1.size != arr2.size) {
            return false
        }

        for (i in arr1.indices) {
            if (!approxEquals(arr1[i], arr2[i], threshold)) {
                return false
            }
        }
        return true
    }

    fun runInference(image: Bitmap, rotationAngle: Int): Map<String, Any> {
        // attempts full inference process
        try {
            val startTime = System.currentTimeMillis() // record the start time

            Log.d("inputTensor","w:"+image.width+" h:"+image.height)
            val tImage = TensorImage(DataType.FLOAT32)
            tImage.load(image) // load tflite image from bitmap image

            // create TFImage processor and execute add rotation and resizing steps
            val imageProcessor = ImageProcessor.Builder()
                .add(Rot90Op(-rotationAngle / 90))
                .add(
                    ResizeOp(
                        tfInputSize.height,
                        tfInputSize.width,
                        ResizeOp.ResizeMethod.NEAREST_NEIGHBOR
                    )
                )
                .build()

            // Rotation runs before the resize, so the resize target is in the model's upright
            // orientation.
            val tensorImage = imageProcessor.process(tImage) // pass tflite image through tfimageprocessor object


            Log.d("inputTensor","w:"+tensorImage.width+" h:"+tensorImage.height)
            val inputTensor = arrayOf(tensorImage.buffer)
            Log.d("inputTensor",tensorImage.buffer.capacity().toString())
            // Prepare the output map
            val outputMap: HashMap<Int, Any> = initOutputMap(interpreter)

            // Perform inference
            interpreter.runForMultipleInputsOutputs(inputTensor, outputMap)

            // output 4 holds the scores of each candidate; pick the candidate with the highest score sum
            val heatmapScores = outputMap[4] as Array<Array<FloatArray>>
            // Starting at negative infinity lets the first candidate always become the maximum,
            // even when its scores are negative.
            var maxSum = Float.NEGATIVE_INFINITY
            var maxIndex = mutableListOf<Int>()
            var xCord : MutableList<Float>  = mutableListOf()
            var yCord : MutableList<Float>  = mutableListOf()

            heatmapScores.forEachIndexed { dim0, sampleData ->
                sampleData.forEachIndexed { dim1, keypoints ->
                    var sum = 0.0f
                    keypoints.forEach { value ->
                        sum += value
                    }

                    if (sum > maxSum) {
                        maxSum = sum
                        // A higher sum discards earlier ties. An equal sum is appended, but only
                        // the first index of the tie list is used below.
                        maxIndex = mutableListOf(dim1)
                    } else if (sum == maxSum) {
                        maxIndex.add(dim1)
                    }
                }
            }

            // output 1 holds the (y, x) keypoint coordinates of each candidate
            val keypoints = outputMap[1] as Array<Array<Array<FloatArray>>>
            // Only batch 0 is read. Each row is (y, x), so index 1 goes to x and index 0 to y. The
            // values are used as fractions of the frame, and the analyzer scales them by the
            // preview size.
            keypoints[0][maxIndex[0]].forEachIndexed{ index, i ->
                xCord.add(i[1])
                yCord.add((i[0]))
            }

            // A total score above 0.8 accepts all four corners outright. Otherwise, at least three
            // corners must each score above ACCURACY_THRESHOLD, or the result is an empty array.
            // Both paths need at least four keypoints. With fewer, the index error is caught below
            // and the fallback result is returned.
            var combinedList: Array<PointF> = if(maxSum > 0.8) {
                arrayOf(
                    PointF(xCord[0], yCord[0]),
                    PointF(xCord[1], yCord[1]),
                    PointF(xCord[2], yCord[2]),
                    PointF(xCord[3], yCord[3])
                )
            }else{
                var checkThreshForAllPoints = 0
                for (i in heatmapScores[0][maxIndex[0]].indices) {
                    checkThreshForAllPoints += if(heatmapScores[0][maxIndex[0]][i] > ACCURACY_THRESHOLD)
                        1
                    else
                   0
                }

                if (checkThreshForAllPoints > 2) {
                    arrayOf(
                        PointF(xCord[0],yCord[0]),
                        PointF(xCord[1],yCord[1]),
                        PointF(xCord[2],yCord[2]),
                        PointF(xCord[3],yCord[3])
                    )
                }else
                    arrayOf()
            }

            // The reported time covers preprocessing, inference and post-processing, not just the
            // interpreter call.
            val endTime = System.currentTimeMillis() // record the end time
            val inferenceTime = endTime - startTime // calculate inference time

            Log.d(TAG, "Inference Time ${inferenceTime}")

            return mapOf("corner_points" to combinedList,
                "conf_score" to maxSum,
                "inference_time" to inferenceTime)

        } catch (e: Exception) { // catches any exception thrown at any step of the inference above
            Sentry.captureException(e)
            Log.e(TAG, "Something went wrong : " + e.message)
        }
        // The fallback reports a score of 0 and no corners, so the analyzer treats a failed frame
        // as FINDING.
        return mapOf("corner_points" to arrayOf<PointF>(),
            "conf_score" to 0.0f,
            "inference_time" to 0.0f)
    }

    /**
     * initOutputMap initiates and returns a map of arrays that is used to store inferred output
     * from runforMultipleInputsOutputs/runInference function
     * @param interpreter (Interpreter) : tflite interpreter
     * @return (HashMap<Int, Any>) : returns empty arrays with the shapes of
     * each output tensors of model
     * **/
    private fun initOutputMap(interpreter: Interpreter): HashMap<Int, Any> {
        // Keys are output tensor indices. Each array is sized from the tensor's own shape, so the
        // interpreter can copy every output into it without a shape mismatch.
        val outputMap = HashMap<Int, Any>()

        val boxes =
            interpreter.getOutputTensor(0).shape()

        outputMap[0] = Array(boxes[0]) {
            FloatArray(boxes[1])
        }

        val keypoints =
            interpreter.getOutputTensor(1).shape()
        outputMap[1] = Array(keypoints[0]) {
            Array(keypoints[1]) {
                Array(keypoints[2]) {
                    FloatArray(keypoints[3])
                }
            }
        }

        val boxScore =
            interpreter.getOutputTensor(2).shape()
        outputMap[2] = Array(boxScore[0]) {
            Array(boxScore[1]) {
                FloatArray(boxScore[2])
            }
        }

        // Output tensor 3 is a two-dimensional float array like output 0.
        val countTensorIndex = 3
        val count =
            interpreter.getOutputTensor(countTensorIndex).shape()
        outputMap[countTensorIndex] = Array(count[0]) {
            FloatArray(count[1])
        }

        val heatmapScores = interpreter.getOutputTensor(4).shape()
        outputMap[4] = Array(heatmapScores[0]){
            Array(heatmapScores[1]){
                FloatArray(heatmapScores[2])
            }
        }

        // Output tensor 5 is read as one-dimensional, using only the first dimension of its shape.
        val keypointScore = interpreter.getOutputTensor(5).shape()
        outputMap[5] = FloatArray(keypointScore[0])

        return outputMap
    }

    inner class TfLiteAnalyzer(
        var drawView: DrawView?,
        val cameraPreviewWidth: Int,
        val cameraPreviewHeight: Int,
        private val mAutoCaptureScreenState: Boolean = true,
        private val autoCaptureTimeOut: Boolean = false,
        val viewModel : CameraViewModel,
        val context: Context,
        val screenHeight: Double,
        val screenWidth: Double,
        var navController: NavController
    ) :
        ImageAnalysis.Analyzer {
        /**
         * Both counters are in milliseconds and count down by each frame's measured inference
         * time.
         */
        private var remDetectedTime = DETECTED_THRESHOLD
        private var remNotDetectedTime = NOT_DETECTED_THRESHOLD
        private var isProcessFrames = true
        private val isProcessFramesLock = Any()
        override fun analyze(image: ImageProxy) {
            if (drawView == null) {
                // The frame must be closed even so, or the camera stops delivering frames
                image.close()
                return
            }
            Log.d(
                TAG,
                "${image.height} ${image.width} ${image.format} ${image.imageInfo.rotationDegrees}"
            )

            // The flags are checked under the lock before the costly bitmap conversion and
            // inference, so a paused analyzer drops the frame and closes it at once.
            synchronized(isProcessFramesLock) {
                if (!isProcessFrames || !mAutoCaptureScreenState || autoCaptureTimeOut) {
                    // skip the frame while processing is paused or auto capture is off
                    image.close()
                    return
                }
            }
            try {
                val bitmap = image.toBitmap()
                val startTime = System.currentTimeMillis() // record the start time
                // A fixed 90-degree rotation is passed in, whatever rotation the ImageProxy
                // reports.
                val inferenceData = runInference(bitmap, 90)
                val endTime = System.currentTimeMillis() // record the end time
                // This time includes the whole runInference call and drives both countdowns.
                val inferenceTime = (endTime - startTime).toInt() // calculate inference time

                val inferenceCorner = inferenceData["corner_points"] as Array<PointF>
                val inferenceScore = inferenceData["conf_score"] as Float



                Log.d("inferenceCorner", inferenceCorner.toString())
                // The flags are checked again because capture may have started on another frame
                // while this one was being inferred.
                synchronized(isProcessFramesLock) {
                    if (isProcessFrames && mAutoCaptureScreenState && !autoCaptureTimeOut) {
                        inferenceCorner.forEach {
                            // Scales the points in place from fractions to preview pixels. The
                            // 50-pixel match below and the overlay both work in these units.
                            it.x *= cameraPreviewWidth
                            it.y *= cameraPreviewHeight
                        }

                        // Counters, prompt state and the overlay are updated on the view's thread.
                        // Each posted block runs in order, so the counters change one frame at a
                        // time.
                        drawView!!.post {
                            // A score in (0, 1] is low confidence. A score above 1 counts as a
                            // detection. Zero or below, including the failure fallback, means
                            // still searching.
                            if (inferenceScore <= 1f && inferenceScore > 0f) {
                                remDetectedTime = DETECTED_THRESHOLD // reset the detected time
                                remNotDetectedTime -= inferenceTime // substract the time taken from the not detected time

                                // The not-found timer only runs down while there is no steady
                                // detection. A matching detection resets it to the full 10000 ms.
                                if(remNotDetectedTime <= 0){
                                    // if the not detected time has run out, report the document as not found
                                    Log.d(TAG, "NOT_FOUND  ${Arrays.toString(inferenceCorner)}")
                                    viewModel.changeAutoCapturePromptState(CornerPointStatus.NOT_FOUND)
                                }else{
                                    Log.d(TAG, "LOW_CONF_SCORE  ${Arrays.toString(inferenceCorner)}")
                                    viewModel.changeAutoCapturePromptState(CornerPointStatus.LOW_CONF_SCORE)
                                }
                            } else if (inferenceScore > 1f) {
                                viewModel.changeAutoCapturePromptState(CornerPointStatus.CAPTURING)
                                // A detection counts as steady only when every corner is within 50
                                // preview pixels of the corners now drawn.
                                if (areArraysEqualWithThreshold(inferenceCorner, drawView!!.getCurrentDrawViewPoints(),50f)) {
                                    Log.d(TAG, "DETECTED ${Arrays.toString(inferenceCorner)}")
                                    remNotDetectedTime = NOT_DETECTED_THRESHOLD // reset the not detected time
                                    remDetectedTime -= inferenceTime // substract the time taken from the detected time


                                    // Capture fires once the steady detections add up to 2500 ms.
                                    // For example, at 250 ms per frame that is 10 matching frames
                                    // in a row.
                                    // Blocks queued before the capture see isProcessFrames
                                    // already off, so they take no second photo.
                                    if (remDetectedTime <= 0 && isProcessFrames) {
                                        // if the detected time has run out, take the photo
                                        viewModel.isAutoCaptureTimeout = true

                                        val imageCapture = viewModel.getImageCapture()

                                        val currentCornerPoints: ArrayList<ArrayList<Double>> =
                                            arrayListOf()

                                        // Stops later frames at both lock checks and the
                                        // blocks already queued, so only one capture is
                                        // triggered.
                                        isProcessFrames = false
                                        // Each preview-pixel coordinate is turned back into a
                                        // fraction and then scaled by the capture resolution.
                                        inferenceCorner.forEach {
                                            // map the corner point coords to the image capture's coords
                                            val xCorner: Double =
                                                (it.x / cameraPreviewWidth).toDouble() *  imageCapture.resolutionInfo!!.resolution.height
                                            val yCorner: Double =
                                                (it.y / cameraPreviewHeight).toDouble() *  imageCapture.resolutionInfo!!.resolution.height
                                            currentCornerPoints.add(arrayListOf(xCorner, yCorner)
                                            )
                                        }
                                        // Turns the points back into fractions of the frame before
                                        // passing them to takePhoto.
                                        inferenceCorner.forEach {
                                            it.x /= cameraPreviewWidth
                                            it.y /= cameraPreviewHeight
                                        }

                                        viewModel.takePhoto(
                                            "yyyy-MM-dd-HH-mm-ss-SSS",
                                            viewModel.getOutputDirectory(context),
                                            CaptureResultHandler(this@TfLiteAnalyzer),
                                            CaptureErrorHandler,
                                            screenHeight,
                                            screenWidth,
                                            inferenceCorner,
                                            context
                                        )


                                        Log.d("inference","taking photo")
                                    }
                                } else {
                                    // if the corners moved, restart the detected time
                                    remDetectedTime = DETECTED_THRESHOLD
                                    // A detection that moved restarts the steady countdown but
                                    // still uses up the not-found time.
                                    remNotDetectedTime -= inferenceTime

                                }
                            } else {
                                Log.d(TAG, "FINDING ${Arrays.toString(inferenceCorner)}")

                                viewModel.changeAutoCapturePromptState(CornerPointStatus.FINDING)
                                remDetectedTime = DETECTED_THRESHOLD // reset the detected time
                                remNotDetectedTime -= inferenceTime // substract the time taken from the not detected time
                            }
                            // The overlay gets a copy, so it does not share PointF objects with
                            // this frame's array.
                            if (!viewModel.isAutoCaptureTimeout)
                                drawView!!.setCornerPointsAnimated(copyPointsArray(inferenceCorner))

                        }
                    }
                }

            } catch (e: Exception) {
                Sentry.captureException(e)
                Log.e(TAG, "Something went wrong " + e.message)
            }
            image.close()
        }

    }
}
