/*
 * Builds a share intent that carries a capture's image and a JSON report about it. The image is
 * hashed with SHA-256 and the report is written to the cache exports folder. Both files then
 * become FileProvider content URIs, and the intent grants the receiving app read access to them.
 */
package br.com.talvetec.storage

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

object EvidenceShare {
    fun intent(context: Context, capture: SavedCapture, kind: String): Intent {
        val image = File(capture.path)
        require(image.isFile) { "Imagem não encontrada" }
        val sha256 = image.inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            // Reads 256 KiB (1 shl 18 bytes) at a time, so large JPEGs are never loaded whole. The
            // digest becomes 64 lowercase hex characters.
            val buffer = ByteArray(1 shl 18)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        val exports = File(context.cacheDir, "exports").apply { mkdirs() }
        // The report is named after the image, so sharing the same capture again overwrites its
        // earlier report.
        val report = File(exports, "${image.nameWithoutExtension}_relatorio.json")
        report.writeText(JSONObject().apply {
            put("schemaVersion", 1)
            put("purpose", "field-quality-evaluation")
            put("captureKind", kind)
            put("imageFile", image.name)
            put("sha256", sha256)
            put("width", capture.width)
            put("height", capture.height)
            put("bytes", capture.bytes)
            put("createdAt", capture.createdAt)
            put("cameraId", capture.cameraId)
            put("deviceManufacturer", Build.MANUFACTURER)
            put("deviceModel", Build.MODEL)
            put("exifOrientation", capture.orientation)
            put("ppiCertified", false)
            put(
                "notes",
                "Captura de campo para avaliação pelo departamento; PPI físico ainda não certificado."
            )
        }.toString(2))
        // getUriForFile throws IllegalArgumentException when a file lies outside the paths
        // configured for this authority.
        val authority = "${context.packageName}.updates"
        val uris = arrayListOf(
            FileProvider.getUriForFile(context, authority, image),
            FileProvider.getUriForFile(context, authority, report)
        )
        return Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            // The wildcard type covers the mix of a JPEG and a JSON file.
            type = "*/*"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            putExtra(Intent.EXTRA_SUBJECT, "TalveTec · captura ${capture.createdAt}")
            putExtra(Intent.EXTRA_TEXT, "Imagem P&B e relatório técnico para avaliação de qualidade.")
            // Placing both URIs in the ClipData lets the read-permission flag cover each of them.
            clipData = ClipData.newUri(context.contentResolver, "Digital", uris[0])
                .apply { addItem(ClipData.Item(uris[1])) }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
