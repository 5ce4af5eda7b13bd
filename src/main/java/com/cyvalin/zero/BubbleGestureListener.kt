package com.cyvalin.zero

import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.LinearLayout

// Forwards a detected long-press to the row's own long-click handling.
class BubbleGestureListener(private val row: LinearLayout) : GestureDetector.SimpleOnGestureListener() {
  /**
   * A long-press detected on the bubble reaches the row's own long-click listener.
   */
  override fun onLongPress(e: MotionEvent) { row.performLongClick() }
}
