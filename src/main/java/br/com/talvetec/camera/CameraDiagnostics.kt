/*
 * Builds a capability summary for every back-facing camera the camera2 CameraManager reports, plus
 * a short text description of the device. rearCameras walks the camera id list and reads the
 * characteristics once per id. It drops any camera that is not back-facing and maps each remaining
 * one into a CameraDetails. Absent keys become empty lists, false or null, and API-level checks
 * pick which fields older Android versions can supply. A CameraAccessException from the manager is
 * passed on to the caller.
 */
package br.com.talvetec.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build

class CameraDiagnostics(context: Context) {
    /**
     * The `!!` throws NullPointerException during construction if the system returns no
     * CameraManager.
     */
    private val manager = context.getSystemService(CameraManager::class.java)!!

    @Throws(CameraAccessException::class)
    fun rearCameras(): List<CameraDetails> = manager.cameraIdList.mapNotNull { id ->
        val characteristics = manager.getCameraCharacteristics(id)
        // A null LENS_FACING also fails this comparison, so cameras that report no facing are
        // skipped along with front and external ones.
        if (characteristics.get(CameraCharacteristics.LENS_FACING) != CameraCharacteristics.LENS_FACING_BACK) return@mapNotNull null
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        // True only when AUTO, CONTINUOUS_PICTURE or CONTINUOUS_VIDEO is listed. A lens offering
        // only OFF, MACRO or EDOF counts as false, and a missing array also gives false through
        // `== true`.
        val hasAutoFocus = afModes?.any {
            it == CaptureRequest.CONTROL_AF_MODE_AUTO || it == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE || it == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
        } == true
        CameraDetails(
            id = id,
            autofocus = hasAutoFocus,
            focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.toList().orEmpty(),
            jpegSizes = map?.getOutputSizes(ImageFormat.JPEG)?.toList().orEmpty(),
            highResolutionSizes = map?.getHighResolutionOutputSizes(ImageFormat.JPEG)?.toList().orEmpty(),
            physicalIds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) characteristics.physicalCameraIds else emptySet(),
            sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE),
            minimumFocusDistanceDiopters = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE),
            zoomRange = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.toString() ?: "não exposto"
            else "não disponível nesta API",
            maximumDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM),
            ultraHighResolutionSizes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION)
                    ?.getOutputSizes(ImageFormat.JPEG)?.toList().orEmpty()
            else emptyList(),
            opticalStabilization = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
                ?.contains(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON) == true,
            highQualityNoiseReduction = characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)
                ?.contains(CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY) == true,
            highQualityEdgeProcessing = characteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES)
                ?.contains(CaptureRequest.EDGE_MODE_HIGH_QUALITY) == true,
        )
    }

    companion object {
        /**
         * Three lines; the last has no trailing newline, so callers can append after it directly.
         */
        fun deviceReport(): String = buildString {
            appendLine("Fabricante: ${Build.MANUFACTURER}")
            appendLine("Modelo: ${Build.MODEL}")
            append("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        }
    }
}
