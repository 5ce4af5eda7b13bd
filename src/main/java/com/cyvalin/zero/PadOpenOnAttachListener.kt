/*
 * On attach, if the node's fullscreen prop is "1" and the pad has not been opened yet, opens it
 * for this session once. The open is deferred by a post and skipped if the view has detached by
 * then.
 */
package com.cyvalin.zero

import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PadOpenOnAttachListener(
    val opened: Ref.BooleanRef,
    val renderer: SceneRenderer,
    val n: JSONObject,
    val session: String
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        if (!opened.element && renderer.prop(n, "fullscreen") == "1") {
            opened.element = true
            v.post { if (v.isAttachedToWindow) SceneRenderer.openPad(renderer, session) }
        }
    }
    override fun onViewDetachedFromWindow(v: View) {}
}
