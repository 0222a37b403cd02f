/*
 * Draws an editable four-corner crop outline over an image and, when a finger lifts in crop mode,
 * crops the current page to that outline. Corners live in `points` in view pixels. onSizeChanged
 * rescales them on resize, onDraw paints the edges and dots, and onTouchEvent drags the corner
 * nearest the touch while it reports the finger position in image pixels to
 * updateMagnifyingGlassPositionCallback. On release, a coroutine turns the corners into fractions
 * of the view, maps them to image pixels, runs cropTargetPath off the main thread and stores a new
 * ScannedPage through viewModel. Before touches work, initializeCropScreen must have run and
 * imageBitmapSize must be set; a crop also needs scannedPage and a measure pass.
 */
package one.zoop.sdk.scanner.ui.core.components.crop_handler

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import one.zoop.sdk.scanner.R
import one.zoop.sdk.scanner.model.ScannedPage
import one.zoop.sdk.scanner.utils.ImageProcessor
import one.zoop.sdk.scanner.viewmodel.CameraViewModel
import kotlin.math.sqrt

@Suppress("unused")
class DrawView : View {

    /**
     * Corner positions in view pixels once laid out. Each corner is joined to the next and the
     * last closes back to index 0; when the array is empty nothing is drawn.
     */
    private var points: Array<PointF> = arrayOf()
    private var linePaint: Paint
    private val bluePaint: Paint
    /**
     * Index of the corner being dragged, or -1 when none is held; set on ACTION_DOWN and cleared
     * on ACTION_UP and ACTION_CANCEL.
     */
    private var indexMatch = -1
    /**
     * onTouchEvent handles touches only while this is true; initializeCropScreen sets it.
     */
    private var isCropPreview = false
    /**
     * Hides only the edges; the corner dots are drawn either way.
     */
    private var isShowCropRect = true
    private var isTouchable = true
    internal lateinit var viewModel: CameraViewModel
    private var currentIndex = 0
    /**
     * Image size in its own pixels, which with the view size gives the scale factor. While it is
     * null, touches are ignored and getFlutterDrawViewPoints returns an empty array.
     */
    var imageBitmapSize: PointF? = null
    /**
     * Spec size from the last onMeasure. getModelCornerPoints reads it with !!, so that call
     * throws before the first measure when any corner exists.
     */
    private var viewHeight: Int? = null
    private var viewWidth: Int? = null
    /**
     * Its imageWidth and imageHeight are read with !! for the normalizer whenever a crop runs on a
     * found page.
     */
    var scannedPage: ScannedPage? = null

    /**
     * Corner animation still running, or null once it has ended.
     */
    private var cornerAnimation: AnimatorSet? = null
    private var cropJob: Job? = null

    companion object {
        /**
         * Corner dot radius in view pixels; grabbing a corner in onTouchEvent uses a wider 80 px
         * reach.
         */
        const val BLUE_CIRCLE_RADIUS = 20f
        const val ANIMATION_DURATION = 200L
        const val DEBUG_LOG = "DrawViewLogs"
    }

    /**
     * All three constructors build the same paints and make the view focusable: an 8 px stroke
     * with round joins for the edges and a fill for the dots, both in colorPrimary.
     */
    constructor(context: Context) : super(context) {
        linePaint = Paint().apply {
            isAntiAlias = true
            isDither = true
            strokeJoin = Paint.Join.ROUND
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(context, R.color.colorPrimary)
            strokeWidth = 8f
        }

        bluePaint = Paint().apply {
            isDither = true
            isAntiAlias = true
            color = ContextCompat.getColor(context, R.color.colorPrimary)
            style = Paint.Style.FILL
        }
        isFocusable = true
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        linePaint = Paint().apply {
            isAntiAlias = true
            isDither = true
            strokeJoin = Paint.Join.ROUND
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(context, R.color.colorPrimary)
            strokeWidth = 8f
        }

        bluePaint = Paint().apply {
            isDither = true
            isAntiAlias = true
            color = ContextCompat.getColor(context, R.color.colorPrimary)
            style = Paint.Style.FILL
        }
        isFocusable = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        linePaint = Paint().apply {
            isAntiAlias = true
            isDither = true
            strokeJoin = Paint.Join.ROUND
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(context, R.color.colorPrimary)
            strokeWidth = 8f
        }

        bluePaint = Paint().apply {
            isDither = true
            isAntiAlias = true
            color = ContextCompat.getColor(context, R.color.colorPrimary)
            style = Paint.Style.FILL
        }
        isFocusable = true
    }

    /**
     * Places the corners 50 px in from each edge, in the order top-left, bottom-left,
     * bottom-right, top-right. A height of 2000 and width of 1000 give (50,50), (50,1950),
     * (950,1950), (950,50); note that height is the first argument.
     */
    fun initializeDefaultPoints(height: Float, width: Float) {
        points = arrayOf(
            PointF(
                50f, 50f
            ), PointF(
                50f, height - 50
            ), PointF(
                width - 50, height - 50
            ), PointF(
                width - 50, 50f
            )
        )
        invalidate()
    }

    /**
     * Multiplies each coordinate by the current size, so it expects the points to hold fractions
     * of the view.
     */
    private fun scalePoints() {
        points = points.map {
            PointF(it.x * width, it.y * height)
        }.toTypedArray()
        invalidate()
    }

    /**
     * Turns pixel corners into fractions of the old size; (540, 960) in 1080 by 1920 becomes (0.5,
     * 0.5).
     */
    private fun deScalePoints(oldWidth: Int, oldHeight: Int) {
        points = points.map {
            PointF(it.x / oldWidth, it.y / oldHeight)
        }.toTypedArray()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // On the first layout the old size is 0 and this step is skipped, so points set before
        // then are read as fractions and scaled straight to pixels. Later resizes keep each corner
        // at the same relative spot.
        if (oldw != 0 && oldh != 0) {
            deScalePoints(oldw, oldh)
        }
        scalePoints()
    }

    override fun onDraw(canvas: Canvas) {
        Log.d(DEBUG_LOG, "$width $height")
        // With four corners each dot is drawn once: index 0 is skipped in the loop body and drawn
        // with the closing edge at the last index. A single point draws a zero-length edge and its
        // dot twice.
        for (i in points.indices) {
            if (i + 1 == points.size) {
                if (isShowCropRect) {
                    canvas.drawLine(
                        points[i].x, points[i].y, points[0].x, points[0].y, linePaint
                    )
                }
                canvas.drawCircle(
                    points[i].x, points[i].y, BLUE_CIRCLE_RADIUS, bluePaint
                )
                canvas.drawCircle(
                    points[0].x, points[0].y, BLUE_CIRCLE_RADIUS, bluePaint
                )
            } else {
                if (isShowCropRect) {
                    canvas.drawLine(
                        points[i].x, points[i].y, points[i + 1].x, points[i + 1].y, linePaint
                    )
                }
                if (i != 0) {
                    canvas.drawCircle(
                        points[i].x, points[i].y, BLUE_CIRCLE_RADIUS, bluePaint
                    )
                }
            }
        }
    }

    fun initializeViewModel(viewModel: CameraViewModel) {
        this.viewModel = viewModel
    }

    /**
     * Turns on the edges and touch handling; touches still wait for imageBitmapSize.
     */
    fun initializeCropScreen() {
        isShowCropRect = true
        isCropPreview = true
    }

    /**
     * Selects which page a later release crops; the index is read when the finger lifts.
     */
    fun changeCurrentScannedPageIndex(currentIndex: Int) {
        this.currentIndex = currentIndex
    }


    /**
     * Returns fractions of the measured size; (270, 480) in 1080 by 1920 gives (0.25, 0.25). The
     * crop feeds these to the normalizer.
     */
    fun getModelCornerPoints(): Array<PointF> {
        val currentPoints: Array<PointF> = Array(points.size) { PointF() }
        for (i in currentPoints.indices) {
            currentPoints[i] = PointF(
                points[i].x / viewWidth!!, points[i].y / viewHeight!!
            )
        }
        return currentPoints
    }

    /**
     * Returns new PointF copies, so callers can change them without moving the drawn corners.
     */
    fun getCurrentDrawViewPoints(): Array<PointF> {
        val currentPoints: Array<PointF> = Array(points.size) { PointF() }
        for (i in currentPoints.indices) {
            currentPoints[i] = PointF(
                points[i].x, points[i].y
            )
        }
        return currentPoints
    }

    /**
     * Gives image pixels per view pixel on each axis; a 3000 by 4000 image in a 1000 by 2000 view
     * gives (3, 2).
     */
    private fun getScaleFactor(): PointF? {
        return if (imageBitmapSize == null) {
            null
        } else {
            val size = imageBitmapSize!!
            PointF(size.x / width, size.y / height)
        }
    }

    /**
     * Maps corners to image pixels with the scale factor; with (3, 2), a corner at (100, 50)
     * becomes (300, 100).
     */
    fun getFlutterDrawViewPoints(): Array<PointF> {
        if (getScaleFactor() == null) {
            return arrayOf()
        }
        val currentPoints: Array<PointF> = Array(points.size) { PointF() }
        for (i in currentPoints.indices) {
            currentPoints[i] = PointF(
                points[i].x * getScaleFactor()!!.x, points[i].y * getScaleFactor()!!.y
            )
        }
        return currentPoints
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cropJob?.cancel()
    }

    /**
     * Keeps the sizes from the measure specs, not the measured dimensions, for
     * getModelCornerPoints.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        /**
         * We check if the DrawView is currently used to display Flutter's preview for cropping the
         * image. If so, we check if the scaleFactor is ready to multiplied with the points to get
         * the points under original image coordinates.
         * */
        if (!isCropPreview || getScaleFactor() == null) {
            // Returning false leaves the event unconsumed, so the parent can handle it.
            return false
        }
        val localPosition = PointF(event.x, event.y)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Takes the first corner, in index order, within 80 view pixels of the finger. A
                // touch 60 px right of and 60 px below a corner is about 84.9 px away, so it
                // misses.
                for (i in points.indices) {
                    val radCircle: Double = sqrt(
                        (((points[i].x - localPosition.x) * (points[i].x - localPosition.x)) + ((points[i].y - localPosition.y) * (points[i].y - localPosition.y))).toDouble()
                    )
                    if (radCircle <= 80.0) {
                        indexMatch = i
                        break
                    }
                }
                // The callback gets the finger position in image pixels, a mode code (0 here, 1 on
                // release, 2 while dragging) and the side code from getMagnifierLocation.
                if (indexMatch != -1) {
                    // display magnifying glass
                    updateMagnifyingGlassPositionCallback?.invoke(
                        event.x * getScaleFactor()!!.x,
                        event.y * getScaleFactor()!!.y,
                        0,
                        getMagnifierLocation(
                            canvasHeight = height,
                            canvasWidth = width,
                            focusX = event.x,
                            focusY = event.y
                        )
                    )
                    invalidate()
                }
            }

            // Runs on every release in crop mode, whether or not a corner was held, so a tap away
            // from the corners still fires the hide callback and starts a fresh crop.
            MotionEvent.ACTION_UP -> {
                // hide magnifying glass
                updateMagnifyingGlassPositionCallback?.invoke(
                    event.x * getScaleFactor()!!.x,
                    event.y * getScaleFactor()!!.y,
                    1,
                    getMagnifierLocation(
                        canvasHeight = height,
                        canvasWidth = width,
                        focusX = event.x,
                        focusY = event.y
                    )
                )
                // The page index is taken at release, so switching pages during the crop still
                // updates this page. A newer release cancels the earlier crop, and so does
                // detaching the view. viewModel must have been set through initializeViewModel or
                // this throws.
                val pageIndex = currentIndex
                cropJob?.cancel()
                // launch returns at once, so the body runs on the main thread later and only
                // cropTargetPath moves to the IO dispatcher.
                cropJob = CoroutineScope(Dispatchers.Main).launch {
                    // If no page exists at pageIndex, the block is skipped and nothing is
                    // replaced.
                    val currentScannedPage = viewModel.getCurrentScannedPage(pageIndex)
                    currentScannedPage?.let {
                        // The corners go in as fractions of the view, as the normalizer takes them
                        val originalPoints = ImageProcessor.pointProcessorNormalize(
                            getModelCornerPoints().toList(),
                            width.toDouble(),
                            height.toDouble(),
                            scannedPage!!.imageWidth!!,
                            scannedPage!!.imageHeight!!
                        )
                        // Corners in the order 0, 3, 2, 1 for the perspective transform
                        val reversedPoints = arrayOf(
                            PointF(originalPoints[0].x, originalPoints[0].y),
                            PointF(originalPoints[3].x, originalPoints[3].y),
                            PointF(originalPoints[2].x, originalPoints[2].y),
                            PointF(originalPoints[1].x, originalPoints[1].y)
                        )
                        // With the default corner layout, the reordered corners reach
                        // cropTargetPath as top-left, top-right, bottom-right, bottom-left. The
                        // coroutine resumes on the main thread afterwards.
                        val targetPath = withContext(Dispatchers.IO) {
                            cropTargetPath(
                                this@DrawView,
                                currentScannedPage,
                                reversedPoints
                            )
                        }
                        // Copies every field of the fetched page except two: processedImagePath,
                        // which becomes the cropped file, and correctedCorners, which are the
                        // image-pixel corners passed through getRelativePoints in their drawn
                        // order.
                        val updatedScannedPage = ScannedPage(
                            rawImagePath = currentScannedPage.rawImagePath,
                            processedImagePath = targetPath,
                            detectedCorners = currentScannedPage.detectedCorners,
                            correctedCorners = ImageProcessor.getRelativePoints(
                                originalPoints.toList(),
                                currentScannedPage.imageWidth!!,
                                currentScannedPage.imageHeight!!
                            ),
                            imageHeight = currentScannedPage.imageHeight,
                            imageWidth = currentScannedPage.imageWidth,
                            relativeImageHeight = currentScannedPage.relativeImageHeight,
                            relativeImageWidth = currentScannedPage.relativeImageWidth,
                            scaleFactorHeight = currentScannedPage.scaleFactorHeight,
                            scaleFactorWidth = currentScannedPage.scaleFactorWidth
                        )
                        viewModel.replaceScannedPage(updatedScannedPage, pageIndex)
                    }
                }
                // Runs right after launch, not after the crop, so a new drag can start while the
                // crop is still working.
                indexMatch = -1
            }

            // A gesture taken over by a parent releases the corner.
            MotionEvent.ACTION_CANCEL -> indexMatch = -1

            // Moves only a held corner, and only while PointsManipulation.checkPosition and
            // isValidMove accept the finger's spot; otherwise the corner stays put and no callback
            // fires.
            MotionEvent.ACTION_MOVE -> if (indexMatch != -1 && PointsManipulation.checkPosition(
                    localPosition, width, height
                )
            ) {
                val validMove = PointsManipulation.isValidMove(indexMatch, points, localPosition)
                if (validMove) {
                    // move magnifying glass
                    updateMagnifyingGlassPositionCallback?.invoke(
                        event.x * getScaleFactor()!!.x,
                        event.y * getScaleFactor()!!.y,
                        2,
                        getMagnifierLocation(
                            canvasHeight = height,
                            canvasWidth = width,
                            focusX = event.x,
                            focusY = event.y
                        )
                    )
                    // Stores the new PointF object itself, replacing the one at that index.
                    points[indexMatch] = localPosition

                    invalidate()
                }
            }
        }
        // Every handled event redraws and is consumed, including events that grab no corner.
        invalidate()
        return true
    }

    /**
     * Returns 1 for a finger in the left half and 0 for the right half, comparing against integer
     * half sizes; with a width of 1080, x 300 gives 1 and x 800 gives 0. A y exactly on the half
     * height falls through to 0.
     */
    private fun getMagnifierLocation(
        canvasHeight: Int,
        canvasWidth: Int,
        focusX: Float,
        focusY: Float
    ): Int {
        return if (focusY < canvasHeight / 2 && focusX < canvasWidth / 2) 1
        else if (focusY < canvasHeight / 2 && focusX >= canvasWidth / 2) 0
        else if (focusY > canvasHeight / 2 && focusX < canvasWidth / 2) 1
        else if (focusY > canvasHeight / 2 && focusX >= canvasWidth / 2) 0
        else 0
    }

    /**
     * Called with x and y in image pixels, the mode code and the side code. While it is null,
     * touches still move corners but report nothing.
     */
    var updateMagnifyingGlassPositionCallback: ((Float, Float, Int, Int) -> Unit)? = null

    /**
     * Keeps the given array itself, not a copy, so later drags and animations write into the
     * caller's array.
     */
    fun setCornerPoints(points: Array<PointF>) {
        this.points = points
        invalidate()
    }

    /**
     * Jumps without animating if either the current or the new set is empty. Otherwise each index
     * present in both arrays moves over 200 ms by changing the existing PointF objects in place;
     * extra new points are dropped and extra old ones stay.
     */
    fun setCornerPointsAnimated(newPoints: Array<PointF>) {
        // Cancel any running animation
        cornerAnimation?.cancel()

        if (points.isEmpty()) {
            points = newPoints
            invalidate()
            return
        }

        if (newPoints.isEmpty()) {
            points = newPoints
            invalidate()
            return
        }

        val animators = mutableListOf<Animator>()

        // Create animations for each point
        val maxIndex = minOf(newPoints.size, points.size)
        for (i in 0 until maxIndex) {
            val currentPoint = points[i]
            val targetPoint = newPoints[i]

            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                addUpdateListener { animation ->
                    val fraction = animation.animatedValue as Float

                    // Move the point toward its target
                    val intermediateX =
                        currentPoint.x + (targetPoint.x - currentPoint.x) * fraction
                    val intermediateY =
                        currentPoint.y + (targetPoint.y - currentPoint.y) * fraction

                    // Writes into the PointF held in points, so the array keeps its identity and
                    // onDraw sees the new spot on the next invalidate.
                    currentPoint.x = intermediateX
                    currentPoint.y = intermediateY

                    invalidate()
                }
                duration = ANIMATION_DURATION
                interpolator = AccelerateDecelerateInterpolator()
            }

            animators.add(animator)
        }

        // Combine all animations into a set
        cornerAnimation = AnimatorSet().apply {
            // All corners start and end together; a cancel from a later call leaves each corner
            // wherever it had reached.
            playTogether(animators)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    cornerAnimation = null // Clear the reference
                }
            })
            start()
        }
    }


    /**
     * Clears the corners, after which nothing is drawn and the point getters return empty arrays.
     */
    fun resetCornerPoints() {
        this.setCornerPoints(arrayOf())
        invalidate()
    }

    /**
     * Hides the edges but leaves the corner dots visible. It does not change isCropPreview, so
     * touch handling stays as it was.
     */
    fun initializeForCameraScreen() {
        isShowCropRect = false
        isTouchable = false
        invalidate()
    }
}
