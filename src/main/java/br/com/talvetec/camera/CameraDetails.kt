package br.com.talvetec.camera

import android.util.Size
import android.util.SizeF

data class CameraDetails(
    val id: String,
    val autofocus: Boolean,
    val focalLengths: List<Float>,
    val jpegSizes: List<Size>,
    val highResolutionSizes: List<Size>,
    val physicalIds: Set<String>,
    val sensorSize: SizeF?,
    val minimumFocusDistanceDiopters: Float?,
    val zoomRange: String,
    val maximumDigitalZoom: Float?,
    val ultraHighResolutionSizes: List<Size>,
    val opticalStabilization: Boolean,
    val highQualityNoiseReduction: Boolean,
    val highQualityEdgeProcessing: Boolean,
) {
    /**
     * Area is computed in Long so large sizes cannot overflow Int. It is null when jpegSizes is
     * empty, and the first size wins ties.
     */
    val largest: Size? get() = jpegSizes.maxByOrNull { it.width.toLong() * it.height }

    fun report(): String = buildString {
        appendLine("Câmera traseira ID: $id")
        appendLine("Autofocus: $autofocus")
        appendLine("Distâncias focais (mm): ${focalLengths.joinToString()}")
        appendLine("JPEG regular: ${jpegSizes.joinToString()}")
        appendLine("Maior JPEG regular exposto: $largest")
        appendLine("JPEG alta resolução (API, sem garantia CameraX): ${highResolutionSizes.joinToString()}")
        // Takes the largest of both lists together, so it is null only when both are empty.
        appendLine("Maior JPEG exposto pela API (todos os modos): ${(jpegSizes + highResolutionSizes).maxByOrNull { it.width.toLong() * it.height }}")
        appendLine("IDs físicos (nem sempre selecionáveis): ${physicalIds.joinToString()}")
        appendLine("Sensor físico (mm): $sensorSize")
        // A null minimum focus distance is printed as "não exposto" instead of "null".
        appendLine("Foco mínimo (dioptrias): ${minimumFocusDistanceDiopters ?: "não exposto"}")
        appendLine("Faixa zoom Camera2: $zoomRange; máximo digital: $maximumDigitalZoom")
        appendLine("JPEG modo sensor máximo (exige sessão Camera2 própria): ${ultraHighResolutionSizes.joinToString()}")
        appendLine("Estabilização óptica: $opticalStabilization; redução de ruído HQ: $highQualityNoiseReduction; bordas HQ: $highQualityEdgeProcessing")
    }
}
