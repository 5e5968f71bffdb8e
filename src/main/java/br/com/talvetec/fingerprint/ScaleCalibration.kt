/*
 * Measures the pixel distance between two points and pairs it with a known real length, 10 mm by
 * default.
 */
package br.com.talvetec.fingerprint

import kotlin.math.hypot

object ScaleCalibration {
    fun fromPoints(
        ax: Double,
        ay: Double,
        bx: Double,
        by: Double,
        millimeters: Double = 10.0,
    ): CalibrationResult {
        val pixels = hypot(bx - ax, by - ay)
        return CalibrationResult(pixels, millimeters)
    }
}
