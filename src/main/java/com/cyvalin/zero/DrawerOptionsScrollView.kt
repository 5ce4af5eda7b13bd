/*
 * Scroll view whose height is capped at a fraction of the root view's measured height, using the
 * display height before the root has been measured.
 */
package com.cyvalin.zero

import android.app.Activity
import android.widget.ScrollView
import kotlin.math.min

internal class DrawerOptionsScrollView(private val renderer: SceneRenderer, private val accountViewportFraction: Float, activity: Activity) : ScrollView(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewport = renderer.root.measuredHeight.takeIf { it > 0 } ?: renderer.activity.resources.displayMetrics.heightPixels
        val maxHeight = (viewport * accountViewportFraction).toInt()
        // With a 2000 px viewport and a fraction of 0.4 the cap is 800, and a parent limit of 600
        // wins; AT_MOST lets shorter content stay short.
        val cappedHeight = if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) min(maxHeight, MeasureSpec.getSize(heightMeasureSpec)) else maxHeight
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cappedHeight, MeasureSpec.AT_MOST))
    }
}
