package com.cyvalin.zero

import android.app.Activity
import android.view.View
import android.widget.LinearLayout

// Bubble width: 86% of the available width (all of it when flowing), capped
// at maxBubbleWidth; an unspecified width gets the cap.
class BubbleLayout(private val maxBubbleWidth: Int, private val flowing: Boolean, activity: Activity) : LinearLayout(activity) {
  override fun onMeasure(ws: Int, hs: Int) {
    val size = MeasureSpec.getSize(ws)
    // Example: 1000 px available, not flowing, gives 860 unless maxBubbleWidth is smaller. EXACTLY
    // fixes the width for the children.
    val newWs = if (MeasureSpec.getMode(ws) == MeasureSpec.UNSPECIFIED) maxBubbleWidth else minOf((size * if (flowing) 1.0 else 0.86).toInt(), maxBubbleWidth)
    super.onMeasure(MeasureSpec.makeMeasureSpec(newWs, MeasureSpec.EXACTLY), hs)
  }
}
