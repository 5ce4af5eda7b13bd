/*
 * Ties view detachment to SceneRenderer.dismissDictation, passing on the attempt, session and
 * stopObserver refs shared with the code that opened dictation, along with the panel, mic button
 * and lifecycle. Attaching does nothing.
 */
package com.cyvalin.zero

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import kotlin.jvm.internal.Ref

// Dismisses the dictation panel when its view leaves the window while the
// panel is still showing.
class ComposerDictationDetachListener(private val panel: LinearLayout, private val attempt: Ref.IntRef, private val session: Ref.ObjectRef<ComposerDictation?>, private val stopObserver: Ref.ObjectRef<DefaultLifecycleObserver?>, private val renderer: SceneRenderer, private val mic: ImageButton, private val lifecycle: androidx.lifecycle.Lifecycle) : View.OnAttachStateChangeListener {
  override fun onViewAttachedToWindow(v: View) {
  }

  override fun onViewDetachedFromWindow(v: View) {
    if (panel.visibility == View.VISIBLE) {
      SceneRenderer.dismissDictation(attempt, session, stopObserver, renderer, panel, mic, lifecycle)
    }
  }
}
