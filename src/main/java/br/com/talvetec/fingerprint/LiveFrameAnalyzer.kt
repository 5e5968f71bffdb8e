/*
 * Acts as a CameraX analyzer that throttles frames and samples a downscaled central crop of the
 * luma plane. It compares each sample with the previous one to count consecutive low-motion
 * frames, then reports quality and stability through onResult. lastAnalyzed, previous and
 * stableFrames carry over between calls, so frames of one stream must reach the same instance for
 * stability to build up.
 */
package br.com.talvetec.fingerprint

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import kotlin.math.abs

class LiveFrameAnalyzer(
    private val onResult: (LiveFrameQuality) -> Unit,
) : ImageAnalysis.Analyzer {
    /**
     * Holds a System.nanoTime timestamp, not wall-clock time.
     */
    private var lastAnalyzed = 0L
    private var previous: ByteArray? = null
    private var stableFrames = 0

    override fun analyze(image: ImageProxy) {
        try {
            // Analyze at most one frame every 180 ms.
            val current = System.nanoTime()
            // Skipped frames still pass through the finally block and are closed, which lets the
            // camera keep delivering frames.
            if (current - lastAnalyzed < 180_000_000L) return
            lastAnalyzed = current

            // Only the first plane is read, which for YUV_420_888 frames is luma.
            val plane = image.planes.firstOrNull() ?: return
            val sourceWidth = image.width
            val sourceHeight = image.height
            // Downsample the central crop of the luma plane to a 180-pixel-wide grid.
            val cropWidth = (sourceWidth * 0.45).toInt().coerceAtLeast(32)
            val cropHeight = (sourceHeight * 0.625).toInt().coerceAtLeast(32)
            val left = (sourceWidth - cropWidth) / 2
            val top = (sourceHeight - cropHeight) / 2
            val targetWidth = 180
            // Example: a 640x480 frame gives a 288x300 crop at left 176 and top 90, sampled onto a
            // 180x187 grid.
            val targetHeight = (targetWidth * cropHeight / cropWidth.toDouble()).toInt().coerceAtLeast(32)
            val pixels = ByteArray(targetWidth * targetHeight)
            val buffer = plane.buffer
            var out = 0
            for (y in 0 until targetHeight) {
                val sourceY = top + y * cropHeight / targetHeight
                for (x in 0 until targetWidth) {
                    val sourceX = left + x * cropWidth / targetWidth
                    // Row and pixel strides allow for padded rows. The absolute buffer.get leaves
                    // the buffer position unchanged.
                    val index = sourceY * plane.rowStride + sourceX * plane.pixelStride
                    pixels[out++] = buffer.get(index)
                }
            }
            // Mean absolute difference to the previous frame measures motion.
            val previousPixels = previous
            val motion = if (previousPixels != null && previousPixels.size == pixels.size) {
                var difference = 0L
                for (index in pixels.indices) {
                    difference += abs((pixels[index].toInt() and 0xFF) - (previousPixels[index].toInt() and 0xFF))
                }
                difference.toDouble() / pixels.size
            } else {
                // With no previous sample of the same size, motion is MAX_VALUE, so the stable
                // count resets.
                Double.MAX_VALUE
            }
            // The threshold is in luma levels from 0 to 255. Three calm frames after a reset span
            // at least about 540 ms at the throttle rate.
            stableFrames = if (motion <= 7.0) stableFrames + 1 else 0
            previous = pixels
            onResult(
                LiveFrameQuality(
                    quality = AutomaticImageQuality.analyze(targetWidth, targetHeight, pixels),
                    stable = stableFrames >= 3,
                    stableFrames = stableFrames,
                ),
            )
        } finally {
            image.close()
        }
    }
}
