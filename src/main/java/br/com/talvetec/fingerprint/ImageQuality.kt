/*
 * Holds measured image-quality metrics and derives pass checks from fixed thresholds. An image is
 * accepted only when focus, exposure and foreground all pass. The two defaulted metrics start at
 * 0.0, so a value built without foreground data always fails foregroundAccepted and therefore
 * accepted.
 */
package br.com.talvetec.fingerprint

data class ImageQuality(
    val sharpness: Double,
    val contrast: Double,
    val clippedDarkPercent: Double,
    val clippedLightPercent: Double,
    val fingerprintForegroundPercent: Double = 0.0,
    val meanBrightness: Double = 0.0,
) {
    val focusAccepted: Boolean
        get() = sharpness >= 80.0
    val exposureAccepted: Boolean
        get() = contrast >= 25.0 && clippedDarkPercent <= 20.0 && clippedLightPercent <= 35.0
    val foregroundAccepted: Boolean
        get() = fingerprintForegroundPercent >= 35.0
    val accepted: Boolean
        get() = focusAccepted && exposureAccepted && foregroundAccepted
}
