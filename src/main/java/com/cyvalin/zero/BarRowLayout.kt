/*
 * The row is announced as a float-ranged progress bar. pct is read each time the node info is
 * built, so changes to the shared FloatRef show up the next time accessibility queries the view.
 */
package com.cyvalin.zero

import android.app.Activity
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.ProgressBar
import kotlin.jvm.internal.Ref

// Reports the bar row to accessibility as a progress bar holding pct (0–100).
class BarRowLayout(private val pct: Ref.FloatRef, activity: Activity) : LinearLayout(activity) {
  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo?) {
    super.onInitializeAccessibilityNodeInfo(info)
    info?.className = ProgressBar::class.java.name
    info?.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0f, 100f, pct.element)
  }
}
