/*
 * Builds the Compose disposal for the camera screen. It switches the torch off, marks the shared
 * disposed flag, resets the exposed camera and UI states, detaches the touch listener and state
 * observers, and unbinds whichever use cases were bound. The refs are shared with the binding
 * code, so the cleanup works on whatever that code last stored.
 */
package br.com.talvetec

import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Observer
import kotlin.jvm.internal.Ref

internal fun cameraDisposeResult(
    disposed: Ref.BooleanRef,
    view: PreviewView,
    cameraObserver: Ref.ObjectRef<Observer<CameraState>?>,
    zoomObserver: Ref.ObjectRef<Observer<ZoomState>?>,
    boundAnalysis: Ref.ObjectRef<ImageAnalysis?>,
    boundPreview: Ref.ObjectRef<UseCase?>,
    boundCapture: Ref.ObjectRef<ImageCapture?>,
    cameraControl: MutableState<CameraControl?>,
    capture: MutableState<ImageCapture?>,
    activeCameraId: MutableState<String?>,
    torchEnabled: MutableState<Boolean>,
    editingZoom: MutableState<Boolean>,
    applyingZoom: MutableState<Boolean>,
    observedCamera: Ref.ObjectRef<CameraInfo?>,
    provider: Ref.ObjectRef<ProcessCameraProvider?>,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // The torch is turned off before cameraControl is cleared, because once it is null the
        // control can no longer be reached.
        cameraControl.value?.enableTorch(false)
        // Other code holding this BooleanRef sees the flag as soon as it is set.
        disposed.element = true
        capture.value = null
        cameraControl.value = null
        activeCameraId.value = null
        torchEnabled.value = false
        editingZoom.value = false
        applyingZoom.value = false
        view.setOnTouchListener(null)
        // Observers are removed from the camera whose states they were attached to. A null
        // observer or a null camera skips the removal.
        cameraObserver.element?.let { observedCamera.element?.cameraState?.removeObserver(it) }
        zoomObserver.element?.let { observedCamera.element?.zoomState?.removeObserver(it) }
        // The analyzer is cleared before unbinding, so no more frames are delivered to it.
        boundAnalysis.element?.clearAnalyzer()
        // Only use cases that are not null are unbound. When none remain, or the provider is null,
        // no unbind call is made.
        listOfNotNull<UseCase>(boundPreview.element, boundCapture.element, boundAnalysis.element)
            .takeIf { it.isNotEmpty() }
            ?.let { useCases -> provider.element?.unbind(*useCases.toTypedArray()) }
    }
}
