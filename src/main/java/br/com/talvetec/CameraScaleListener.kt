/*
 * Creates a pinch listener for the camera preview. At pinch start it captures the current zoom;
 * each scale event multiplies that value and sends it to the camera within the allowed range. When
 * the pinch ends, it requests autofocus, exposure and white balance at the view centre and updates
 * the focus status text.
 */
package br.com.talvetec

import android.view.ScaleGestureDetector
import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

internal fun cameraScaleListener(
    pinching: Ref.BooleanRef,
    gestureZoom: Ref.FloatRef,
    zoomRatio: MutableFloatState,
    camera: Camera,
    minimumZoom: MutableFloatState,
    maximumZoom: MutableFloatState,
    view: PreviewView,
    focus: MutableState<String>,
) = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        pinching.element = true
        // Starting from the current zoom makes successive scale factors accumulate onto the zoom
        // the user already had.
        gestureZoom.element = zoomRatio.floatValue
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // For example, with the zoom at 4.0 and a maximum of 4.5, a factor of 1.2 gives 4.8, which
        // is clamped to 4.5.
        gestureZoom.element = (gestureZoom.element * detector.scaleFactor).coerceIn(
            minimumZoom.floatValue,
            maximumZoom.floatValue,
        )
        camera.cameraControl.setZoomRatio(gestureZoom.element)
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        // The metering point sits at the centre of the preview, and 0.3 is its size relative to
        // the view.
        val point = view.meteringPointFactory.createPoint(view.width / 2f, view.height / 2f, 0.3f)
        camera.cameraControl.startFocusAndMetering(
            FocusMeteringAction.Builder(
                point,
                FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE or FocusMeteringAction.FLAG_AWB,
            ).setAutoCancelDuration(5, TimeUnit.SECONDS).build()
        )
        // The final zoom is shown with one decimal, so 2.345 appears as 2.3.
        focus.value = "Zoom ${"%.1f".format(gestureZoom.element)}× · refazendo foco"
    }
}
