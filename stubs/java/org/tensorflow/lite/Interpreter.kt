/*
 * Stand-in for the TensorFlow Lite runtime and the SDK's keypoint model: the runtime's native
 * engine cannot load on a desktop JVM, and the model is not here. It reports the tensor shapes
 * TfliteHelper reads and, in place of the model, finds the four corners of the bright region of
 * the input image (pixels well above the image's mean).
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder

class Interpreter(model: ByteBuffer, options: Options) {
    class Options {
        fun setNumThreads(numThreads: Int) = this
    }

    class Tensor(private val shape: IntArray) {
        fun shape() = shape
    }

    init {
        require(model.capacity() > 0) { "empty model" }
    }

    private val outputShapes = arrayOf(
        intArrayOf(1, CANDIDATES), intArrayOf(1, CANDIDATES, 4, 2), intArrayOf(1, CANDIDATES, 4),
        intArrayOf(1, CANDIDATES), intArrayOf(1, CANDIDATES, 4), intArrayOf(CANDIDATES),
    )

    fun getInputTensor(index: Int) = Tensor(intArrayOf(1, HEIGHT, WIDTH, 3))

    fun getOutputTensor(index: Int) = Tensor(outputShapes[index])

    /**
     * Reads a [1, HEIGHT, WIDTH, 3] float image; writes the corners as (y, x) fractions into output
     * 1 in the order top-left, bottom-left, bottom-right, top-right, and their scores into output 4
     * (0.9 each when a bright region is found, zeros when not).
     */
    fun runForMultipleInputsOutputs(inputs: Array<out Any>, outputs: Map<Int, Any>) {
        val input = (inputs[0] as ByteBuffer).duplicate().order(ByteOrder.nativeOrder())
        input.rewind()
        val luminance = FloatArray(HEIGHT * WIDTH) {
            0.299f * input.getFloat() + 0.587f * input.getFloat() + 0.114f * input.getFloat()
        }
        val mean = luminance.average().toFloat()
        val max = luminance.maxOrNull() ?: 0f
        val threshold = (mean + max) / 2
        // (score, x, y) of the best pixel for each corner: -(x+y), y-x, x+y, x-y
        val best = Array(4) { floatArrayOf(Float.NEGATIVE_INFINITY, 0f, 0f) }
        var bright = 0
        if (max - mean > MIN_CONTRAST) {
            for (y in 0 until HEIGHT) for (x in 0 until WIDTH) {
                if (luminance[y * WIDTH + x] <= threshold) continue
                bright++
                val fx = x + 0.5f
                val fy = y + 0.5f
                floatArrayOf(-(fx + fy), fy - fx, fx + fy, fx - fy).forEachIndexed { corner, score ->
                    if (score > best[corner][0]) best[corner] = floatArrayOf(score, fx, fy)
                }
            }
        }
        val found = bright >= HEIGHT * WIDTH / 100
        @Suppress("UNCHECKED_CAST")
        val keypoints = outputs[1] as Array<Array<Array<FloatArray>>>
        @Suppress("UNCHECKED_CAST")
        val scores = outputs[4] as Array<Array<FloatArray>>
        for (corner in 0 until 4) {
            keypoints[0][0][corner][0] = if (found) best[corner][2] / HEIGHT else 0f
            keypoints[0][0][corner][1] = if (found) best[corner][1] / WIDTH else 0f
            scores[0][0][corner] = if (found) 0.9f else 0f
        }
    }

    fun close() {}

    private companion object {
        const val HEIGHT = 320
        const val WIDTH = 256
        const val CANDIDATES = 1
        const val MIN_CONTRAST = 30f
    }
}
