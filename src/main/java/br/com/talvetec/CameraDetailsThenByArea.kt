/*
 * Adds a tie-breaker to another camera comparator, ordering by the area of the largest size,
 * biggest first.
 */
package br.com.talvetec

import br.com.talvetec.camera.CameraDetails
import kotlin.comparisons.compareValues

internal class CameraDetailsThenByArea(
    private val previous: Comparator<CameraDetails>,
) : Comparator<CameraDetails> {
    /**
     * The area is computed as a Long, and a missing size counts as 0. For example, 4000×3000
     * (12,000,000) sorts ahead of a camera with no largest size.
     */
    override fun compare(a: CameraDetails, b: CameraDetails): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
        (b.largest?.width ?: 0).toLong() * (b.largest?.height ?: 0),
        (a.largest?.width ?: 0).toLong() * (a.largest?.height ?: 0),
    )
}
