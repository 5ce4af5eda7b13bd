/*
 * Registers the scroll listener while the view is attached and removes it on detach. 600 ms after
 * attaching, it also fires the listener once even without a scroll.
 */
package com.cyvalin.zero

import android.view.View
import android.view.ViewTreeObserver

class MoreLoaderAttachListener(
    val listener: ViewTreeObserver.OnScrollChangedListener
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(x: View) {
        x.viewTreeObserver.addOnScrollChangedListener(listener)
        x.postDelayed({ listener.onScrollChanged() }, 600)
    }
    override fun onViewDetachedFromWindow(x: View) { x.viewTreeObserver.removeOnScrollChangedListener(listener) }
}
