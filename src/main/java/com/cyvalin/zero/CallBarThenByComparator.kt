/*
 * Wraps another indexed call slot comparator and breaks its ties by original list index, so slots
 * equal under the wrapped order keep their input order.
 */
package com.cyvalin.zero

import kotlin.collections.IndexedValue
import kotlin.comparisons.compareValues

internal class CallBarThenByComparator(private val thenBy: Comparator<IndexedValue<SceneRenderer.CallSlot>>) : Comparator<IndexedValue<SceneRenderer.CallSlot>> {
    override fun compare(a: IndexedValue<SceneRenderer.CallSlot>, b: IndexedValue<SceneRenderer.CallSlot>): Int {
        val primary = thenBy.compare(a, b)
        return if (primary != 0) primary else compareValues(a.index, b.index)
    }
}
