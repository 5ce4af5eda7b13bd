/*
 * Opens the expanded pad dialog on the first attach only, posting the call so it runs later and
 * only if the view is still attached. Every detach dismisses and forgets the dialog, and because
 * shown is never reset, a reattach does not reopen it.
 */
package com.cyvalin.zero

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PadExpandListener(
    val shown: Ref.BooleanRef,
    val expanded: Ref.ObjectRef<Dialog?>,
    val renderer: SceneRenderer,
    val n: JSONObject
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        if (!shown.element) {
            shown.element = true
            v.post { if (v.isAttachedToWindow) SceneRenderer.expandPad(expanded, renderer, n) }
        }
    }
    override fun onViewDetachedFromWindow(v: View) {
        expanded.element?.dismiss()
        expanded.element = null
    }
}
