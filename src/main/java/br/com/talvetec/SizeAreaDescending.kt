/*
 * Orders sizes by pixel area, largest first, multiplying as Long so the product cannot overflow
 * Int.
 */
package br.com.talvetec

import android.util.Size
import kotlin.comparisons.compareValues

internal object SizeAreaDescending : Comparator<Size> {
    override fun compare(a: Size, b: Size): Int = compareValues(
        b.width.toLong() * b.height,
        a.width.toLong() * a.height,
    )
}
