package br.com.talvetec.camera

import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import androidx.camera.core.ImageCapture
import br.com.talvetec.CameraDetailsAutofocusDescending
import br.com.talvetec.CameraDetailsThenByArea
import br.com.talvetec.SizeAreaDescending
import br.com.talvetec.addCamera
import br.com.talvetec.photoWidthForPpi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {
    private fun camera(id: String, autofocus: Boolean, vararg sizes: Size) =
        CameraDetails(id, autofocus, emptyList(), sizes.toList(), emptyList(), emptySet(), null, null, "", null, emptyList(), false, false, false)

    @Test fun `the camera screen takes autofocus first, then the largest JPEG, areas past Int included`() {
        val cameras = listOf(
            camera("fixo", false, Size(50_000, 50_000)),
            camera("sem-tamanho", true),
            camera("medio", true, Size(40_000, 40_000)),
            camera("maior", true, Size(1, 1), Size(50_000, 50_000)),
        )
        assertEquals(listOf("maior", "medio", "sem-tamanho", "fixo"), cameras.sortedWith(CameraDetailsThenByArea(CameraDetailsAutofocusDescending)).map { it.id })
        assertEquals(listOf(Size(50_000, 50_000), Size(40_000, 40_000), Size(1, 1)), listOf(Size(1, 1), Size(40_000, 40_000), Size(50_000, 50_000)).sortedWith(SizeAreaDescending))
        // Nothing bound: the estimator gets the camera's native width.
        assertEquals(4000, ImageCapture.Builder().build().photoWidthForPpi(4000))
    }

    @Test fun `only back cameras are listed, with their autofocus and JPEG sizes`() {
        val context = RuntimeEnvironment.getApplication()
        addCamera(context, "0", sizes = listOf(Size(640, 480), Size(1280, 960)))
        addCamera(context, "1", facing = CameraCharacteristics.LENS_FACING_FRONT)
        addCamera(context, "2", autofocus = false)
        val rear = CameraDiagnostics(context).rearCameras()
        assertEquals(listOf("0" to true, "2" to false), rear.map { it.id to it.autofocus })
        assertEquals(Size(1280, 960), rear[0].largest)
    }
}
