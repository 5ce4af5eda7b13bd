/*
 * On detach, stops a pad's pending work. It cancels the hold runnable, drops every queued flusher
 * callback and message, clears the pending strings under their lock, and disarms the flush flag.
 */
package com.cyvalin.zero

import android.os.Handler
import android.view.View
import kotlin.jvm.internal.Ref

class PadDetachListener(
    val holdRun: Ref.ObjectRef<Runnable?>,
    val flusher: Handler,
    val pend: ArrayList<String>,
    val flushArmed: Ref.BooleanRef,
    val holder: Handler
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    override fun onViewDetachedFromWindow(v: View) {
        holdRun.element?.let { holder.removeCallbacks(it) }
        flusher.removeCallbacksAndMessages(null)
        synchronized(pend) { pend.clear() }
        flushArmed.element = false
    }
}
