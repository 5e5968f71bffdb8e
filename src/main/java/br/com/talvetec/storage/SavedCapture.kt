/*
 * Holds one saved capture, as built by CaptureStore or read back from its sidecar. report renders
 * the fields as multi-line text with no trailing newline.
 */
package br.com.talvetec.storage

data class SavedCapture(
    val path: String,
    val width: Int,
    val height: Int,
    val bytes: Long,
    val createdAt: String,
    val cameraId: String,
    val orientation: Int
) {
    fun report(): String = buildString {
        appendLine("Original: $path")
        appendLine("Resolução REAL do JPEG: $width × $height px")
        appendLine("Tamanho: $bytes bytes")
        appendLine("Data/hora UTC: $createdAt")
        appendLine("Câmera: $cameraId")
        append("Orientação EXIF: $orientation")
    }
}
