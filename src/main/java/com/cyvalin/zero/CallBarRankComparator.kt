/*
 * Orders indexed call slots by rank alone, ascending, through compareValues; equal ranks compare
 * as 0.
 */
package com.cyvalin.zero

import kotlin.collections.IndexedValue
import kotlin.comparisons.compareValues

internal class CallBarRankComparator : Comparator<IndexedValue<SceneRenderer.CallSlot>> {
    override fun compare(a: IndexedValue<SceneRenderer.CallSlot>, b: IndexedValue<SceneRenderer.CallSlot>) = compareValues(a.value.rank, b.value.rank)
}
