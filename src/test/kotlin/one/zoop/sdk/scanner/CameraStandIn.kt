/*
 * Test helpers for running capture code under Robolectric. ShadowImageCapture takes over
 * ImageCapture's takePicture and getResolutionInfo: a capture copies a prepared file into the
 * output file and reports it saved. FrameStandIn wraps a Bitmap as both the ImageProxy and the
 * ImageInfo an analyzer receives, and records whether it was closed.
 */
package one.zoop.sdk.scanner

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import android.util.Size
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ResolutionInfo
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.concurrent.Executor

/**
 * The camera is a device and is not here: this shadow stands where the device hands over, writing
 * the next photo into the capture's output file and reporting it saved.
 */
@Implements(ImageCapture::class)
class ShadowImageCapture {
    companion object {
        /**
         * Shared by every capture in the test process and kept between tests. It must be set
         * before takePicture runs, or the !! below throws.
         */
        var nextPhoto: File? = null
    }

    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        // The capture must use file-based OutputFileOptions, since options.file is
        // force-unwrapped. Overwrite lets repeated captures reuse one output path.
        nextPhoto!!.copyTo(options.file!!, overwrite = true)
        // The callback is posted through the caller's executor, so the capture code receives
        // onImageSaved on the thread it chose, with a file URI of the written photo.
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(options.file))) }
    }

    @Implementation
    fun getResolutionInfo() = ResolutionInfo(Size(1200, 900), Rect(0, 0, 1200, 900), 0)
}

/** A camera frame as the analyzer receives it. */
class FrameStandIn(private val bitmap: Bitmap) : ImageProxy, ImageInfo {
    /**
     * Set by close, so a test can check that the analyzer released each frame.
     */
    var closed = false
    override fun close() { closed = true }
    override fun getCropRect() = Rect(0, 0, bitmap.width, bitmap.height)
    override fun setCropRect(rect: Rect?) {}
    /**
     * The frame reports RGBA_8888 but has no planes and no Image, so only code that reads it
     * through toBitmap gets pixels.
     */
    override fun getFormat() = android.graphics.PixelFormat.RGBA_8888
    override fun getHeight() = bitmap.height
    override fun getWidth() = bitmap.width
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf()
    /**
     * The frame is its own ImageInfo, with timestamp 0 and rotation 0, so the analyzer sees every
     * frame as upright.
     */
    override fun getImageInfo(): ImageInfo = this
    override fun getImage(): Image? = null
    override fun toBitmap() = bitmap
    override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
    override fun getTimestamp() = 0L
    override fun getRotationDegrees() = 0
    override fun populateExifData(exifBuilder: ExifData.Builder) {}
}
