/*
 * Orders call slots into display groups by mapping each slot to a bucket number and comparing only
 * the buckets.
 */
package com.cyvalin.zero

import kotlin.comparisons.compareValues

internal class CallBarSortComparator : Comparator<SceneRenderer.CallSlot> {
    // Order: rank 3, rank 2, other ranks, rank 1, then danger slots last.
    override fun compare(a: SceneRenderer.CallSlot, b: SceneRenderer.CallSlot): Int {
        // Danger is checked first, so a danger slot of any rank lands in bucket 4; a non-danger
        // rank 2 gives 1.
        val ra = if (a.danger) 4 else if (a.rank==1) 3 else if (a.rank==3) 0 else if (a.rank==2) 1 else 2
        val rb = if (b.danger) 4 else if (b.rank==1) 3 else if (b.rank==3) 0 else if (b.rank==2) 1 else 2
        return compareValues(ra, rb)
    }
}
