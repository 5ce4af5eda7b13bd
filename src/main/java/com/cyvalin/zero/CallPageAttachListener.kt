/*
 * Lends the reserve callback to the picture while attached, but only when the picture sits in this
 * frame.
 */
package com.cyvalin.zero

import android.view.View

internal class CallPageAttachListener(
    private val picture: ZeroVideoCallView,
    private val frame: CallPageFrame,
    private val reserve: () -> IntArray
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        if (picture.parent === frame) picture.chromeReserve = reserve
    }

    override fun onViewDetachedFromWindow(view: View) {
        // Clears only its own reserve, leaving any other reserve in place.
        if (picture.chromeReserve === reserve) picture.chromeReserve = null
    }
}
