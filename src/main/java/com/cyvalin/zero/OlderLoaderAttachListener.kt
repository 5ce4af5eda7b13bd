/*
 * Keeps a scroll-changed listener on the view's tree observer only while attached, adding it on
 * attach and removing it on detach.
 */
package com.cyvalin.zero

import android.view.View
import android.view.ViewTreeObserver

class OlderLoaderAttachListener(
    val listener: ViewTreeObserver.OnScrollChangedListener
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(x: View) { x.viewTreeObserver.addOnScrollChangedListener(listener) }
    override fun onViewDetachedFromWindow(x: View) { x.viewTreeObserver.removeOnScrollChangedListener(listener) }
}
