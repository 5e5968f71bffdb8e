/*
 * Computes quality metrics for an 8-bit grayscale frame stored row-major, width × height bytes.
 * Three passes read the same buffer without changing it. The first gives mean brightness,
 * standard-deviation contrast and the clipped fractions. The second gives the variance of a
 * 4-neighbour Laplacian over interior pixels as sharpness. The third gives the share of 16×16
 * tiles whose local standard deviation reaches 12. Everything is returned in one ImageQuality, and
 * no state is kept between calls.
 */
package br.com.talvetec.fingerprint

import kotlin.math.sqrt

object AutomaticImageQuality {
    fun analyze(width: Int, height: Int, gray: ByteArray): ImageQuality {
        // Sides above 2 guarantee at least one interior pixel, so lapCount is never zero. A buffer
        // of the wrong size throws IllegalArgumentException.
        require(width > 2 && height > 2 && gray.size == width * height)
        var sum = 0.0
        var sumSq = 0.0
        var dark = 0
        var bright = 0
        for (value in gray) {
            // The mask reads the signed byte as 0..255; byte -1 becomes 255.
            val v = value.toInt() and 0xff
            sum += v
            sumSq += v.toDouble() * v
            // Values 0–5 count as dark clipping and 250–255 as bright clipping.
            if (v <= 5) dark++
            if (v >= 250) bright++
        }
        val mean = sum / gray.size
        // Variance is E[v²] − mean², clamped so rounding cannot pass a negative to sqrt. Half 0
        // and half 255 gives a mean of 127.5 and a contrast of 127.5.
        val contrast = sqrt((sumSq / gray.size - mean * mean).coerceAtLeast(0.0))

        var lapSum = 0.0
        var lapSq = 0.0
        var lapCount = 0
        // Border pixels are skipped so all four neighbours stay in bounds. A centre of 100 with
        // neighbours of 90 gives a Laplacian of 40, and a flat area gives 0.
        for (y in 1 until height - 1) for (x in 1 until width - 1) {
            val c = y * width + x
            val lap = 4 * (gray[c].toInt() and 0xff) -
                (gray[c - 1].toInt() and 0xff) -
                (gray[c + 1].toInt() and 0xff) -
                (gray[c - width].toInt() and 0xff) -
                (gray[c + width].toInt() and 0xff)
            val d = lap.toDouble()
            lapSum += d
            lapSq += d * d
            lapCount++
        }
        val lapMean = lapSum / lapCount
        // Sharpness is the Laplacian variance left unsquare-rooted, so it grows with the square of
        // edge strength.
        val sharpness = lapSq / lapCount - lapMean * lapMean
        val block = 16
        var sharpBlocks = 0
        var totalBlocks = 0
        // Every origin where a whole 16-pixel block fits is visited: width 32 uses x = 0 and 16, a
        // side of exactly 16 gives one block, and a side below 16 gives none, so the result is 0%.
        for (y in 0..height - block step block) for (x in 0..width - block step block) {
            var s = 0.0
            var sq = 0.0
            for (yy in y until y + block) for (xx in x until x + block) {
                val v = (gray[yy * width + xx].toInt() and 0xff).toDouble()
                s += v
                sq += v * v
            }
            val blockMean = s / (block * block)
            val deviation = sqrt((sq / (block * block) - blockMean * blockMean).coerceAtLeast(0.0))
            // A tile counts as ridge-bearing foreground when its local standard deviation is at
            // least 12.
            if (deviation >= 12) sharpBlocks++
            totalBlocks++
        }
        return ImageQuality(
            sharpness = sharpness,
            contrast = contrast,
            clippedDarkPercent = dark * 100.0 / gray.size,
            clippedLightPercent = bright * 100.0 / gray.size,
            fingerprintForegroundPercent = if (totalBlocks == 0) 0.0 else sharpBlocks * 100.0 / totalBlocks,
            meanBrightness = mean,
        )
    }
}
