/*
 * Builds a camera2 capture callback that, after each completed frame, combines the lens focus
 * distance and focal length reported in the result with the selected camera's sensor width, its
 * largest output width and the current zoom to estimate pixels per inch. The estimate is then
 * published to a Compose state through the main executor.
 */
package br.com.talvetec

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import br.com.talvetec.camera.CameraDetails
import br.com.talvetec.fingerprint.OpticalScaleEstimator
import br.com.talvetec.fingerprint.OpticalScaleInput
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref

internal fun cameraCaptureCallback(
    selected: CameraDetails,
    boundCapture: Ref.ObjectRef<ImageCapture?>,
    main: Executor,
    zoomRatio: MutableFloatState,
    estimatedPpi: MutableState<Double?>,
) = object : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        // If the focus distance, focal length, sensor size or largest size is missing, the
        // callback returns early and the previously published estimate stays as it was.
        val diopters = result.get(CaptureResult.LENS_FOCUS_DISTANCE)?.toDouble() ?: return
        val focalMm = result.get(CaptureResult.LENS_FOCAL_LENGTH)?.toDouble() ?: return
        val sensor = selected.sensorSize ?: return
        val sensorWidthMm = sensor.width.toDouble()
        val capture = boundCapture.element
        val nativeWidth = selected.largest?.width ?: return
        // The photo width is derived from the currently bound ImageCapture, which may be null, and
        // the native width of the largest output size.
        val photoWidth = capture.photoWidthForPpi(nativeWidth)
        // Any exception thrown by the estimator becomes null, and that null then clears the
        // published estimate.
        val estimate = runCatching {
            OpticalScaleEstimator.estimate(
                imageWidthPixels = photoWidth,
                input = OpticalScaleInput(
                    sensorWidthMillimeters = sensorWidthMm,
                    focalLengthMillimeters = focalMm,
                    focusDiopters = diopters,
                    zoomRatio = zoomRatio.floatValue.toDouble().coerceAtLeast(1.0),
                ),
            )
        }.getOrNull()
        // The state write is handed to the main executor so it runs there rather than on the
        // thread that delivers capture results.
        main.execute { estimatedPpi.value = estimate?.estimatedPpi }
    }
}
