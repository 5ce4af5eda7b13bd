/*
 * Lays out child views left to right and wraps to a new row when the next child would pass the
 * available width. onMeasure runs the wrapping to size the group. onLayout repeats the same greedy
 * row split on the final width, then places each row's children hGap apart, vertically centered,
 * with vGap between rows.
 */
package com.cyvalin.zero

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

internal class FlowRow(context: Context, private val hGap: Int, private val vGap: Int) : ViewGroup(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        val maxW = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // Children are measured at most as wide as the content width. When the parent gives no
        // width limit, they are measured freely and all stay on one row.
        val cs = if (bounded) MeasureSpec.makeMeasureSpec(max(0, maxW), MeasureSpec.AT_MOST) else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val ws = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        var x = 0; var y = 0; var rowH = 0; var rowW = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i); if (c.visibility == GONE) continue
            c.measure(cs, ws); val cw = c.measuredWidth; val ch = c.measuredHeight
            // Example with maxW 100 and hGap 8: widths 40 and 40 give x 88, then a 30 wide child
            // would need 126, so it starts a new row.
            if (x > 0 && bounded && x + hGap + cw > maxW) { y += rowH + vGap; x = 0; rowH = 0 }
            if (x > 0) x += hGap; x += cw; rowW = max(rowW, x); rowH = max(rowH, ch)
        }
        y += rowH
        val w = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) MeasureSpec.getSize(widthMeasureSpec) else rowW + paddingLeft + paddingRight
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(y + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxW = r - l - paddingLeft - paddingRight; var y = paddingTop; var i = 0
        while (i < childCount) {
            var x = 0; var rowH = 0; var start = i; var end = i; var ew = 0; var n = 0
            while (end < childCount) {
                val c = getChildAt(end); if (c.visibility == GONE) { end++; continue }
                val nx = if (n == 0) c.measuredWidth else ew + hGap + c.measuredWidth
                // The first visible child of a row is always taken, even if wider than maxW, so
                // end always advances and the outer loop ends.
                if (n > 0 && nx > maxW) break
                ew = nx; rowH = max(rowH, c.measuredHeight); n++; end++
            }
            x = paddingLeft
            for (j in start until end) {
                val c = getChildAt(j); if (c.visibility == GONE) continue
                val cy = y + (rowH - c.measuredHeight) / 2
                c.layout(x, cy, x + c.measuredWidth, cy + c.measuredHeight)
                x += c.measuredWidth + hGap
            }
            y += rowH + vGap; i = end
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
}
