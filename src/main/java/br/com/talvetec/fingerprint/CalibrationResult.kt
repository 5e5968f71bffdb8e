/*
 * Derives pixel density from a measured reference distance: 500 px over 10 mm gives 50 px/mm, or
 * 1270 PPI, which passes the 1000 PPI check.
 */
package br.com.talvetec.fingerprint

data class CalibrationResult(
    val pixelDistance: Double,
    val millimeters: Double,
) {
    init {
        require(pixelDistance > 0.0 && millimeters > 0.0)
    }

    val pixelsPerMillimeter: Double
        get() = pixelDistance / millimeters

    val effectivePpi: Double
        get() = pixelsPerMillimeter * 25.4

    val meetsAfis1000Ppi: Boolean
        get() = effectivePpi >= 1000.0
}
