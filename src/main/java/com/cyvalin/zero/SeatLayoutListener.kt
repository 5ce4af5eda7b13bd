package com.cyvalin.zero

import android.view.View
import android.view.ViewGroup

// Recomputes the seat's width as a percentage of its parent's inner width on every
// layout of the parent, falling back to WRAP while the parent's width isn't definite.
// Detaches itself once the seat has been moved to another parent.
class SeatLayoutListener(
    private val seat: View,
    private val renderer: SceneRenderer,
    private val percent: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        p: View, l: Int, t: Int, r: Int, b: Int,
        oldL: Int, oldT: Int, oldR: Int, oldB: Int
    ) {
        // Identity check: once the seat is under another parent, this listener removes itself from
        // the old one.
        if (seat.parent !== p) {
            p.removeOnLayoutChangeListener(this)
            return
        }
        val lp = seat.layoutParams ?: return
        val newWidth = if (!renderer.definiteWidth(p)) {
            renderer.WRAP
        } else {
            // With width 1000, padding 20 and 20 and percent 50, the seat gets 480.
            val inner = (r - l) - p.paddingLeft - p.paddingRight
            (inner * percent / 100).coerceAtLeast(0)
        }
        // Reassigning layoutParams requests a new layout, which fires this listener again, so it
        // only assigns on a real change.
        if (lp.width != newWidth) {
            lp.width = newWidth
            seat.layoutParams = lp
        }
    }
}
