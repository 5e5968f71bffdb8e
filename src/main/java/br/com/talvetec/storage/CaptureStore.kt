/*
 * Converts a camera JPEG to grayscale at full resolution and saves it with a JSON sidecar, marking
 * it as the latest capture. inspectAndSave takes the temporary file from newOriginal and checks
 * heap room. It then rewrites the pixels in 64-row bands and saves the result through a pending
 * file and a rename. latest rebuilds SavedCapture from the sidecar named in latest.txt.
 */
package br.com.talvetec.storage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class CaptureStore(context: Context) {
    private val directory = File(context.filesDir, "captures").also(File::mkdirs)

    fun newOriginal(): File = File(directory, "camera_${UUID.randomUUID()}.tmp.jpg")

    fun inspectAndSave(file: File, cameraId: String, zoomRatio: Float = 1f): SavedCapture {
        val orientation = ExifInterface(file).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED
        )
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val runtime = Runtime.getRuntime()
        val availableMemory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        // An ARGB_8888 bitmap needs 4 bytes per pixel, plus 32 MiB of headroom. For 4000×3000 that
        // is 48,000,000 + 33,554,432 = 81,554,432 bytes, and any need at or above the free heap is
        // refused before decoding. The temporary file is kept, since the throw comes before the
        // cleanup block.
        if (bounds.outWidth.toLong() * bounds.outHeight * 4L + 32L * 1024L * 1024L >= availableMemory) {
            throw IllegalArgumentException(
                "Sem memória para converter esta resolução sem reduzir pixels. " +
                    "Desative resolução máxima e repita. Captura temporária preservada."
            )
        }
        val loaded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inMutable = true
            }
        ) ?: throw IllegalStateException("Fotografia inválida.")
        // Processamento inteiro, sem interpolação ou subamostragem. A escala
        // 77/150/29 coincide com a luminância ITU-R BT.601 e evita uso
        // desnecessário de ponto flutuante por pixel.
        val chunk = IntArray(loaded.width * 64)
        // The buffer holds 64 full rows. With height 3000 the last band starts at 2944 and covers
        // 56 rows.
        for (top in 0 until loaded.height step 64) {
            val rows = min(64, loaded.height - top)
            loaded.getPixels(chunk, 0, loaded.width, 0, top, loaded.width, rows)
            val pixels = rows * loaded.width
            for (index in 0 until pixels) {
                val color = chunk[index]
                val red = color shr 16 and 0xff
                val green = color shr 8 and 0xff
                val blue = color and 0xff
                // 77/256 + 150/256 + 29/256 == 1.
                val gray = (red * 77 + green * 150 + blue * 29) shr 8
                // The mask keeps the alpha byte, and the gray value fills all three color
                // channels.
                chunk[index] = color and -0x1000000 or (gray shl 16) or
                    (gray shl 8) or gray
            }
            loaded.setPixels(chunk, 0, loaded.width, 0, top, loaded.width, rows)
        }
        val original = File(directory, "original_${UUID.randomUUID()}.jpg")
        val partial = File(directory, "${original.name}.pending")
        try {
            partial.outputStream().buffered(8192).use { output ->
                check(loaded.compress(Bitmap.CompressFormat.JPEG, 100, output))
            }
            // Writes the orientation read at the start onto the new file, or 0 when the tag was
            // absent.
            ExifInterface(partial).apply {
                setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
                saveAttributes()
            }
            // Because of the rename, the final name appears only once the JPEG and its EXIF are
            // complete.
            check(partial.renameTo(original)) { "Não foi possível salvar o original P&B." }
        } finally {
            loaded.recycle()
            partial.delete()
            // The camera temporary is deleted only when the original was saved.
            if (original.exists()) file.delete()
        }
        val decoded = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(original.absolutePath, decoded)
        require(decoded.outWidth > 0 && decoded.outHeight > 0 && original.length() > 0) { "Fotografia inválida." }
        val capture = SavedCapture(
            path = original.absolutePath,
            width = decoded.outWidth,
            height = decoded.outHeight,
            bytes = original.length(),
            createdAt = Instant.now().toString(),
            cameraId = cameraId,
            orientation = orientation
        )
        // The sidecar shares the original's base name, which is how latest finds it.
        val metadata = File(directory, "${original.nameWithoutExtension}.json")
        metadata.writeText(JSONObject().apply {
            put("originalImagePath", capture.path)
            put("captureWidth", capture.width)
            put("captureHeight", capture.height)
            put("fileBytes", capture.bytes)
            put("createdAt", capture.createdAt)
            put("cameraId", cameraId)
            put("appliedZoomRatio", zoomRatio.toDouble())
            put("deviceModel", Build.MODEL)
            put("exifOrientation", capture.orientation)
            put("acquisitionColorMode", "grayscale")
            put("acquisitionProcessing", JSONArray(
                listOf("grayscale-bt601-integer", "jpeg-quality-100")
            ))
            put("minimumFingerprintFrameWidthPercent", 45)
            put("qualityRegion", "center-45x62.5-percent")
            put("templateGenerated", false)
        }.toString(2))
        // This is written after the sidecar, so a failure in between leaves latest pointing at the
        // previous capture.
        File(directory, "latest.txt").writeText(original.name)
        return capture
    }

    /**
     * Any failure, such as no capture yet, a missing sidecar or a missing key, yields null instead
     * of an exception.
     */
    fun latest(): SavedCapture? = runCatching {
        val name = File(directory, "latest.txt").readText()
        val json = JSONObject(File(directory, "${File(name).nameWithoutExtension}.json").readText())
        SavedCapture(
            path = json.getString("originalImagePath"),
            width = json.getInt("captureWidth"),
            height = json.getInt("captureHeight"),
            bytes = json.getLong("fileBytes"),
            createdAt = json.getString("createdAt"),
            cameraId = json.getString("cameraId"),
            orientation = json.getInt("exifOrientation")
        )
    }.getOrNull()
}
