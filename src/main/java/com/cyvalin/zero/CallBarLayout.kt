/*
 * Sizes a row of square children to fit the available width, shrinking the gap and then the cell
 * one pixel per step before the normal LinearLayout measure runs.
 */
package com.cyvalin.zero

import android.app.Activity
import android.widget.LinearLayout

internal class CallBarLayout(private val cellSize: Int, private val gap: Int, private val renderer: SceneRenderer, activity: Activity) : LinearLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val children = childCount
        // With no children or an unbounded width there is nothing to fit, so the children keep
        // their current params.
        if (children > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val available = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
            var nextSize = cellSize
            var nextGap = gap
            // Shrink the gap first, then the cell size, until the row fits.
            while (children * nextSize + (children - 1) * nextGap > available && nextGap > renderer.dp(4)) nextGap -= 1
            // The floors are dp(4) for the gap and dp(40) for the cell, so a very narrow row can
            // still overflow.
            while (children * nextSize + (children - 1) * nextGap > available && nextSize > renderer.dp(40)) nextSize -= 1
            for (childIndex in 0 until children) {
                val params = getChildAt(childIndex).layoutParams as LayoutParams
                params.width = nextSize
                params.height = nextSize
                // The first cell gets no left margin, so n cells use n-1 gaps, matching the fit
                // test above.
                params.leftMargin = if (childIndex == 0) 0 else nextGap
            }
        }
        // Runs after the params are rewritten so the row measures with the fitted sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
