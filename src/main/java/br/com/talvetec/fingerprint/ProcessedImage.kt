/*
 * Describes an image file by path, pixel size and byte count, with nullable resolution fields.
 */
package br.com.talvetec.fingerprint

data class ProcessedImage(
    val path: String,
    val width: Int,
    val height: Int,
    val bytes: Long,
    val effectivePpi: Double?,
    val pixelsPerMillimeter: Double?,
)
