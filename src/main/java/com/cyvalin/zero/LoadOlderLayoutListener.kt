/*
 * On the next layout only, scrolls sv down by however much content grew beyond before. If the
 * height shrank or stayed the same, the scroll position is left untouched.
 */
package com.cyvalin.zero

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView

class LoadOlderLayoutListener(
    val content: View,
    val before: Int,
    val sv: ScrollView
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        content.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val delta = content.height - before
        if (delta > 0) sv.scrollBy(0, delta)
    }
}
