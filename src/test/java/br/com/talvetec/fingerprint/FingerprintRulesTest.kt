package br.com.talvetec.fingerprint

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.camera.core.ImageProxy
import androidx.exifinterface.media.ExifInterface
import br.com.talvetec.storage.SavedCapture
import br.com.talvetec.writeJpeg
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FingerprintRulesTest {
    private fun image(width: Int, height: Int, pixel: (Int, Int) -> Int) =
        ByteArray(width * height) { pixel(it % width, it / width).toByte() }

    @Test fun `quality figures, block loop and refusals`() {
        // Left half black, right half white: the edge gives 30 Laplacians of ±255 per row over 30 rows.
        val edge = AutomaticImageQuality.analyze(32, 32, image(32, 32) { x, _ -> if (x < 16) 0 else 255 })
        assertEquals(listOf(4335.0, 127.5, 50.0, 50.0, 127.5), with(edge) { listOf(sharpness, contrast, clippedDarkPercent, clippedLightPercent, meanBrightness) })
        // Texture only where x ≥ 16: the blocks at x = 16 must be visited.
        val checker = { x: Int, y: Int -> if ((x + y) % 2 == 0) 0 else 255 }
        assertEquals(50.0, AutomaticImageQuality.analyze(32, 32, image(32, 32) { x, y -> if (x < 16) 0 else checker(x, y) }).fingerprintForegroundPercent, 0.0)
        assertEquals(100.0, AutomaticImageQuality.analyze(16, 16, image(16, 16, checker)).fingerprintForegroundPercent, 0.0)
        assertEquals(0.0, AutomaticImageQuality.analyze(15, 15, image(15, 15, checker)).fingerprintForegroundPercent, 0.0)
        assertThrows(IllegalArgumentException::class.java) { AutomaticImageQuality.analyze(2, 2, ByteArray(4)) }
        assertThrows(IllegalArgumentException::class.java) { AutomaticImageQuality.analyze(3, 3, ByteArray(8)) }
    }

    @Test fun `each acceptance flag turns at its threshold`() {
        val limit = ImageQuality(80.0, 25.0, 20.0, 35.0, 35.0)
        assertTrue(limit.accepted)
        assertFalse(limit.copy(sharpness = 79.9).focusAccepted)
        listOf(limit.copy(contrast = 24.9), limit.copy(clippedDarkPercent = 20.1), limit.copy(clippedLightPercent = 35.1))
            .forEach { assertFalse(it.exposureAccepted || it.accepted) }
        assertFalse(limit.copy(fingerprintForegroundPercent = 34.9).foregroundAccepted)
        assertFalse(ImageQuality(500.0, 60.0, 0.0, 0.0).accepted)
    }

    private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    @Test fun `live frames are throttled to 180 ms and stable after three still frames`() {
        val results = mutableListOf<LiveFrameQuality>()
        var closed = 0
        val analyzer = LiveFrameAnalyzer { results += it }
        fun frame(value: Int): ImageProxy {
            val plane = fake<ImageProxy.PlaneProxy> {
                when (it) { "getBuffer" -> ByteBuffer.wrap(ByteArray(64 * 64) { value.toByte() }); "getRowStride" -> 64; "getPixelStride" -> 1; else -> null }
            }
            return fake { when (it) { "getPlanes" -> arrayOf(plane); "getWidth", "getHeight" -> 64; "close" -> closed++; else -> null } }
        }
        // The analyzer reads System.nanoTime, which Robolectric leaves real for app classes.
        fun after180(value: Int) { Thread.sleep(185); analyzer.analyze(frame(value)) }
        analyzer.analyze(frame(100))
        // A change of 7 gray levels still counts as still; 8 resets. The frame right after one
        // analyzed is skipped.
        after180(107)
        analyzer.analyze(frame(0))
        listOf(100, 100, 108).forEach(::after180)
        assertEquals(listOf(0, 1, 2, 3, 0), results.map { it.stableFrames })
        assertEquals(listOf(false, false, false, true, false), results.map { it.stable })
        assertEquals(6, closed)
    }

    @Test fun `optical scale and calibration figures and refusals`() {
        val input = OpticalScaleInput(sensorWidthMillimeters = 6.4, focalLengthMillimeters = 4.0, focusDiopters = 4.0)
        val estimate = OpticalScaleEstimator.estimate(4000, input)
        assertEquals(393.6, estimate.fieldWidthMillimeters, 1e-9)
        assertEquals(4000 / 393.6 * 25.4, estimate.estimatedPpi, 1e-9)
        assertEquals(2 * estimate.estimatedPpi, OpticalScaleEstimator.estimate(4000, input.copy(zoomRatio = 2.0)).estimatedPpi, 1e-9)
        // 250 diopters put the subject at the focal length itself.
        listOf(0 to input, 4000 to input.copy(zoomRatio = 0.9), 4000 to input.copy(focusDiopters = 0.0), 4000 to input.copy(focusDiopters = 250.0))
            .forEach { (width, wrong) -> assertThrows(IllegalArgumentException::class.java) { OpticalScaleEstimator.estimate(width, wrong) } }
        val calibration = ScaleCalibration.fromPoints(100.0, 100.0, 340.0, 420.0)
        assertEquals(listOf(40.0, 1016.0), listOf(calibration.pixelsPerMillimeter, calibration.effectivePpi))
        assertTrue(calibration.meetsAfis1000Ppi)
        assertFalse(ScaleCalibration.fromPoints(0.0, 0.0, 390.0, 0.0).meetsAfis1000Ppi)
        assertThrows(IllegalArgumentException::class.java) { ScaleCalibration.fromPoints(5.0, 5.0, 5.0, 5.0) }
        assertThrows(IllegalArgumentException::class.java) { CalibrationResult(400.0, 0.0) }
    }

    @Test fun `forensic copy is upright, gray, calibrated, and refused below 1000 PPI or beyond memory`() {
        val folder = File(RuntimeEnvironment.getApplication().filesDir, "captures").apply { mkdirs() }
        val original = writeJpeg(File(folder, "original_a.jpg"), 40, 20, Color.rgb(200, 40, 40))
        val capture = SavedCapture(original.path, 40, 20, original.length(), "agora", "0", ExifInterface.ORIENTATION_ROTATE_90)
        val output = File(folder, "processed_a.jpg")
        assertThrows(IllegalArgumentException::class.java) { ForensicProcessor.grayscale(capture, CalibrationResult(390.0, 10.0)) }
        assertThrows(IllegalArgumentException::class.java) { ForensicProcessor.grayscale(capture.copy(width = 100_000, height = 100_000)) }
        assertFalse(output.exists())
        val processed = ForensicProcessor.grayscale(capture, CalibrationResult(400.0, 10.0))
        assertEquals(listOf(output.path, 20, 40, output.length()), listOf(processed.path, processed.width, processed.height, processed.bytes))
        val pixel = BitmapFactory.decodeFile(output.path).getPixel(10, 20)
        assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel))
        val exif = ExifInterface(output)
        assertEquals(listOf("1", "1016/1"), listOf(exif.getAttribute(ExifInterface.TAG_ORIENTATION), exif.getAttribute(ExifInterface.TAG_X_RESOLUTION)))
        val json = JSONObject(File(folder, "processed_a.json").readText())
        assertEquals("physical-reference", json.getString("scaleMethod"))
        assertEquals(1016.0, json.getDouble("effectivePpi"), 1e-9)
    }
}
