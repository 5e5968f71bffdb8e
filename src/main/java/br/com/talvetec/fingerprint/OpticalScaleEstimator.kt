/*
 * Estimates image resolution from lens data. Focus diopters give the subject distance, and
 * thin-lens magnification gives the field width the sensor covers. Dividing image width by that
 * field gives pixels per millimetre, then PPI.
 */
package br.com.talvetec.fingerprint

object OpticalScaleEstimator {
    fun estimate(imageWidthPixels: Int, input: OpticalScaleInput): OpticalScaleEstimate {
        require(imageWidthPixels > 0)
        require(input.sensorWidthMillimeters > 0.0)
        require(input.focalLengthMillimeters > 0.0)
        require(input.focusDiopters > 0.0)
        require(input.zoomRatio >= 1.0)

        val subjectDistanceMillimeters = 1_000.0 / input.focusDiopters
        require(subjectDistanceMillimeters > input.focalLengthMillimeters) {
            "Distância de foco inválida para a lente."
        }

        // Example: a 6 mm sensor, 4 mm focal length, 10 diopters (100 mm) and zoom 1 give a field
        // of 144 mm. At 4000 px wide that is about 27.8 px/mm, or about 706 PPI.
        val fieldWidth =
            (input.sensorWidthMillimeters *
                (subjectDistanceMillimeters - input.focalLengthMillimeters) /
                input.focalLengthMillimeters) /
                input.zoomRatio
        val pixelsPerMillimeter = imageWidthPixels / fieldWidth
        return OpticalScaleEstimate(
            subjectDistanceMillimeters = subjectDistanceMillimeters,
            fieldWidthMillimeters = fieldWidth,
            pixelsPerMillimeter = pixelsPerMillimeter,
            estimatedPpi = pixelsPerMillimeter * 25.4,
        )
    }
}
