/*
 * Sorts camera details by autofocus in descending order, because the arguments are compared as b
 * then a.
 */
package br.com.talvetec

import br.com.talvetec.camera.CameraDetails
import kotlin.comparisons.compareValues

internal object CameraDetailsAutofocusDescending : Comparator<CameraDetails> {
    override fun compare(a: CameraDetails, b: CameraDetails): Int = compareValues(
        b.autofocus,
        a.autofocus,
    )
}
