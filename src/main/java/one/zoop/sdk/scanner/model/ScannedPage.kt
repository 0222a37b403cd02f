package one.zoop.sdk.scanner.model

import android.graphics.PointF
import android.net.Uri
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Represents a scanned page with associated metadata and image details.
 *
 * This data class is used to store information about a scanned document,
 * including the image paths, corner detection, dimensions, and scaling factors.
 *
 * @property rawImagePath The URI of the raw image file before processing.
 *
 * @property processedImagePath The path of the processed image file, if available.
 *
 * @property detectedCorners A list of PointF objects representing
 * the detected corners of the document in the image.
 *
 * @property correctedCorners A list of PointF objects representing
 * the corrected corners of the document.
 *
 * @property confidenceScore An optional confidence score of the detection.
 *
 * @property imageHeight The height of the original image.
 *
 * @property imageWidth The width of the original image.
 *
 * @property relativeImageHeight The relative height of the image.
 *
 * @property relativeImageWidth The relative width of the image.
 *
 * @property scaleFactorHeight The scaling factor applied to the
 * height of the image.
 *
 * @property scaleFactorWidth The scaling factor applied to the
 * width of the image.
 *
 * @property imageRotate The rotation angle of the image. Defaults to 0f.
 */
data class ScannedPage(
    @Transient var rawImagePath : Uri,          // URI of the raw image
    var processedImagePath : String? = null,        // Path of the processed image
    @Transient var detectedCorners : List<PointF>? = null,     // Detected corners in the image
    @Transient var correctedCorners : List<PointF>? = null,    // Corrected corners
    var confidenceScore : Float? = null,            // Confidence level of detection
    var imageHeight : Double? = null,
    var imageWidth : Double? = null,
    var relativeImageHeight : Double? = null,
    var relativeImageWidth : Double? = null,
    var scaleFactorHeight : Double? = null,
    var scaleFactorWidth : Double? = null,
    var imageRotate : Float = 0f
) : Serializable {
    // Uri and PointF are not Serializable, so they are written as the URI string and x, y pairs.
    private fun writeObject(out: ObjectOutputStream) {
        out.defaultWriteObject()
        out.writeObject(rawImagePath.toString())
        out.writeObject(detectedCorners?.map { floatArrayOf(it.x, it.y) })
        out.writeObject(correctedCorners?.map { floatArrayOf(it.x, it.y) })
    }

    @Suppress("UNCHECKED_CAST")
    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        rawImagePath = Uri.parse(input.readObject() as String)
        detectedCorners = (input.readObject() as List<FloatArray>?)?.map { PointF(it[0], it[1]) }
        correctedCorners = (input.readObject() as List<FloatArray>?)?.map { PointF(it[0], it[1]) }
    }
}
