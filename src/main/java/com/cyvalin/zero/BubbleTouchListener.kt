package com.cyvalin.zero

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.min

// ── Bubbles ──
// Swipe-right on a bubble: once the horizontal drag passes the touch slop the
// parent stops intercepting and the bubble follows (up to maxNudge); releasing
// past the threshold activates the bubble's action. The bubble always springs
// back. Every event is also fed to the gesture detector (long-press).
class BubbleTouchListener(private val ctxGd: GestureDetector, private val slop: Int, private val bub: View, private val maxNudge: Float, private val threshold: Int, private val renderer: SceneRenderer, private val act: String?, private val method: String, private val ext: Boolean) : View.OnTouchListener {
  private var tracking = false
  private var downX = 0f
  private var downY = 0f
  override fun onTouch(v: View, e: MotionEvent): Boolean {
    // Fed every event first, including ones consumed below, so long-press detection sees the whole
    // gesture.
    ctxGd.onTouchEvent(e)
    when (e.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = e.x; downY = e.y; tracking = false
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        val dx = e.x - downX; val dy = e.y - downY
        // Only a rightward drag that passes the slop and is more horizontal than vertical starts
        // tracking. Leftward drags never do.
        if (!tracking && dx > slop && dx > abs(dy)) {
          tracking = true
          v.parent?.requestDisallowInterceptTouchEvent(true)
        }
        if (tracking) bub.translationX = min(dx, maxNudge)
        return true
      }
      MotionEvent.ACTION_UP -> {
        val dx = e.x - downX
        bub.animate().translationX(0f).setDuration(150).start()
        v.parent?.requestDisallowInterceptTouchEvent(false)
        // The raw dx is compared here, not the capped translation, so a threshold above maxNudge
        // is still reachable.
        if (tracking && dx >= threshold) renderer.activate(act, method, ext)
        tracking = false
        return true
      }
      MotionEvent.ACTION_CANCEL -> {
        bub.animate().translationX(0f).setDuration(150).start()
        v.parent?.requestDisallowInterceptTouchEvent(false)
        // A cancel never activates the action.
        tracking = false
      }
    }
    return true
  }
}
