package br.com.talvetec.storage

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import br.com.talvetec.forgetFileProviderRoots
import br.com.talvetec.writeJpeg
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StorageRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = CaptureStore(app)
    private val folder = File(app.filesDir, "captures")

    @Test fun `saved capture is gray with its metadata and becomes the latest`() {
        assertNull(store.latest())
        val camera = writeJpeg(store.newOriginal(), 40, 30, Color.RED, ExifInterface.ORIENTATION_ROTATE_90)
        val saved = store.inspectAndSave(camera, "2", 2.5f)
        assertFalse(camera.exists())
        assertEquals(listOf(40, 30, 6), listOf(saved.width, saved.height, saved.orientation))
        assertEquals(File(saved.path).length(), saved.bytes)
        // BT.601 in integers: pure red becomes 255 × 77 / 256 = 76 on every channel.
        val pixel = BitmapFactory.decodeFile(saved.path).getPixel(20, 15)
        listOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel)).forEach { assertEquals(76.0, it.toDouble(), 3.0) }
        assertEquals("6", ExifInterface(saved.path).getAttribute(ExifInterface.TAG_ORIENTATION))
        val json = JSONObject(File(folder, File(saved.path).nameWithoutExtension + ".json").readText())
        assertEquals(listOf("2", 2.5, "grayscale"), listOf(json.getString("cameraId"), json.getDouble("appliedZoomRatio"), json.getString("acquisitionColorMode")))
        assertEquals(saved, store.latest())
        File(folder, "latest.txt").writeText("original_sumiu.jpg")
        assertNull(store.latest())
    }

    @Test fun `a resolution beyond free memory is refused before decoding and the camera file stays`() {
        val camera = writeJpeg(store.newOriginal(), 8, 8, Color.GRAY)
        // The frame header is rewritten to declare 60000 × 60000 pixels.
        val bytes = camera.readBytes()
        val frame = (0 until bytes.size - 1).first { bytes[it] == 0xFF.toByte() && bytes[it + 1] == 0xC0.toByte() }
        for (offset in listOf(5, 7)) { bytes[frame + offset] = 0xEA.toByte(); bytes[frame + offset + 1] = 0x60 }
        camera.writeBytes(bytes)
        val refusal = assertThrows(IllegalArgumentException::class.java) { store.inspectAndSave(camera, "0") }
        assertTrue(refusal.message!!.startsWith("Sem memória"))
        assertTrue(camera.exists())
        assertNull(store.latest())
    }

    @Test fun `evidence report carries kind and SHA-256 and both files go out`() {
        forgetFileProviderRoots()
        val saved = store.inspectAndSave(writeJpeg(store.newOriginal(), 40, 30, Color.BLUE), "0")
        val intent = EvidenceShare.intent(app, saved, "amostra")
        val image = File(saved.path)
        val report = JSONObject(File(app.cacheDir, "exports/${image.nameWithoutExtension}_relatorio.json").readText())
        val sha256 = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(image.readBytes())).toString(16).padStart(64, '0')
        assertEquals(listOf("amostra", image.name, sha256, 40, 30), listOf("captureKind", "imageFile", "sha256", "width", "height").map { report.get(it) })
        assertEquals(2, intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        assertEquals(2, intent.clipData!!.itemCount)
        image.delete()
        assertThrows(IllegalArgumentException::class.java) { EvidenceShare.intent(app, saved, "cadastro") }
    }
}
