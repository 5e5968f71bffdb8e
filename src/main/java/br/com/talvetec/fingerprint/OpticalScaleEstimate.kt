/*
 * Output of OpticalScaleEstimator, with distances in millimetres and the derived pixel density.
 */
package br.com.talvetec.fingerprint

data class OpticalScaleEstimate(
    val subjectDistanceMillimeters: Double,
    val fieldWidthMillimeters: Double,
    val pixelsPerMillimeter: Double,
    val estimatedPpi: Double,
)
