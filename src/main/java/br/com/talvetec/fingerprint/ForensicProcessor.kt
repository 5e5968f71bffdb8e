/*
 * Turns a saved capture into a grayscale JPEG in the same folder, with a JSON sidecar recording
 * the steps and any calibration scale. grayscale first checks calibration density and estimated
 * memory. It then decodes the original, applies its EXIF orientation through orient, draws it
 * through a zero-saturation filter and writes JPEG at quality 100. Next it resets EXIF orientation
 * and, when calibrated, sets the resolution tags. Bitmaps are recycled before the output size is
 * re-read from disk, and the sidecar is written last, so a failure midway leaves a JPEG with no
 * JSON.
 */
package br.com.talvetec.fingerprint

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import androidx.exifinterface.media.ExifInterface
import br.com.talvetec.storage.SavedCapture
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object ForensicProcessor {
    fun grayscale(
        capture: SavedCapture,
        calibration: CalibrationResult? = null,
    ): ProcessedImage {
        // An uncalibrated call skips this; a calibration below 1000 PPI throws before any file is
        // touched.
        calibration?.let { require(it.meetsAfis1000Ppi) { "A resolução calibrada deve ser de pelo menos 1000 PPI." } }
        val runtime = Runtime.getRuntime()
        // Free heap is the maximum heap minus what is currently in use.
        val available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        // This allows 12 bytes per pixel plus 32 MiB. For 4000×3000 that is 144,000,000 +
        // 33,554,432 = 177,554,432 bytes.
        val estimatedBytes = capture.width.toLong() * capture.height * 12L + 32L * 1024L * 1024L
        require(estimatedBytes < available) {
            "Original preservado. Memória insuficiente para processar esta resolução integral neste aparelho."
        }
        // An unreadable file makes decodeFile return null, which becomes an IllegalStateException.
        val source = BitmapFactory.decodeFile(capture.path) ?: error("Fotografia original inválida.")
        val oriented = source.orient(capture.orientation)
        val output = Bitmap.createBitmap(oriented.width, oriented.height, Bitmap.Config.ARGB_8888)
        // The zero-saturation matrix gives each pixel equal R, G and B, while the output stays
        // ARGB_8888.
        Canvas(output).drawBitmap(
            oriented,
            0f,
            0f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
            },
        )
        // original_123.dng becomes processed_123.jpg beside it. Only a leading "original_" is
        // removed, and an existing output is overwritten.
        val outputFile = File(File(capture.path).parentFile, "processed_" + File(capture.path).nameWithoutExtension.removePrefix("original_") + ".jpg")
        // A false return from compress throws IllegalStateException.
        outputFile.outputStream().buffered().use { check(output.compress(Bitmap.CompressFormat.JPEG, 100, it)) }
        ExifInterface(outputFile).apply {
            // Pixels are already rotated, so the tag is reset to normal to stop viewers rotating
            // them again.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            calibration?.let {
                // PPI is truncated to a whole-number rational, so 1270.8 is written as "1270/1".
                setAttribute(ExifInterface.TAG_X_RESOLUTION, "${it.effectivePpi.toInt()}/1")
                setAttribute(ExifInterface.TAG_Y_RESOLUTION, "${it.effectivePpi.toInt()}/1")
                setAttribute(ExifInterface.TAG_RESOLUTION_UNIT, ExifInterface.RESOLUTION_UNIT_INCHES.toString())
            }
            saveAttributes()
        }
        // orient can return its receiver unchanged, so the source is recycled separately only when
        // it differs; recycling oriented covers the shared case.
        if (oriented !== source) source.recycle()
        oriented.recycle()
        output.recycle()
        val processed = ProcessedImage(
            path = outputFile.absolutePath,
            width = BitmapFactory.Options().run { inJustDecodeBounds = true; BitmapFactory.decodeFile(outputFile.absolutePath, this); outWidth },
            height = BitmapFactory.Options().run { inJustDecodeBounds = true; BitmapFactory.decodeFile(outputFile.absolutePath, this); outHeight },
            bytes = outputFile.length(),
            effectivePpi = calibration?.effectivePpi,
            pixelsPerMillimeter = calibration?.pixelsPerMillimeter,
        )
        // The sidecar shares the JPEG's base name, for example processed_123.json.
        File(outputFile.parentFile, outputFile.nameWithoutExtension + ".json").writeText(
            JSONObject().apply {
                put("sourceOriginalImagePath", capture.path)
                put("processedImagePath", processed.path)
                put("processingSteps", JSONArray(listOf("orientation", "grayscale", "jpeg-quality-100")))
                // This marks whether the image carries an absolute scale or only the automatic
                // quality check.
                put("scaleMethod", if (calibration == null) "automatic-quality-no-absolute-scale" else "physical-reference")
                calibration?.let {
                    put("calibrationDistanceMillimeters", it.millimeters)
                    put("calibrationDistancePixels", it.pixelDistance)
                    put("pixelsPerMillimeter", it.pixelsPerMillimeter)
                    put("effectivePpi", it.effectivePpi)
                    put("minimumRequiredPpi", 1000)
                }
                // Instant.toString gives an ISO-8601 UTC timestamp.
                put("createdAt", Instant.now().toString())
            }.toString(2),
        )
        return processed
    }

    /**
     * Maps an EXIF orientation code to a transform. Normal, undefined or unknown codes return the
     * same bitmap, not a copy.
     */
    private fun Bitmap.orient(orientation: Int): Bitmap {
        val matrix = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                // Transpose is a 90° rotation then a horizontal mirror; transverse is the same
                // with 270°.
                ExifInterface.ORIENTATION_TRANSPOSE -> { postRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSVERSE -> { postRotate(270f); postScale(-1f, 1f) }
                else -> return this@orient
            }
        }
        // Filtering is on, and width and height swap for the 90° and 270° cases.
        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
    }
}
