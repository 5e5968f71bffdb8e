/*
 * Lens, focus and zoom values read by OpticalScaleEstimator; zoom defaults to 1.0.
 */
package br.com.talvetec.fingerprint

data class OpticalScaleInput(
    val sensorWidthMillimeters: Double,
    val focalLengthMillimeters: Double,
    val focusDiopters: Double,
    val zoomRatio: Double = 1.0,
)
