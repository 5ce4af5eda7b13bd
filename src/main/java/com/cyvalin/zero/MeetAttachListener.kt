package com.cyvalin.zero

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView

/**
 * Cleans up the WebView and its pending permission requests once it leaves the window for good.
 */
class MeetAttachListener(
    private val view: WebView,
    private val pending: MutableSet<PermissionRequest>
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit
    override fun onViewDetachedFromWindow(v: View) {
        // Checked after a post, so a WebView that is re-attached right away survives.
        Handler(Looper.getMainLooper()).post {
            if (view.isAttachedToWindow) return@post
            // Deny any permission requests still pending, then tear down the WebView.
            val unresolved = pending.toList()
            pending.clear()
            for (request in unresolved) {
                request.deny()
            }
            (view.parent as? ViewGroup)?.removeView(view)
            // Destroyed only after removal from its parent; the WebView is unusable afterwards.
            view.destroy()
        }
    }
}
