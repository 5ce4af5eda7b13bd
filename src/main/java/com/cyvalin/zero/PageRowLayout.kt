/*
 * In immersive vertical mode with a bounded height, splits the row between media and body before
 * the normal measure. The body is measured at its natural height, and the media takes what
 * remains, clamped between a floor and ratio percent of the available height. The body host then
 * fills the rest by weight.
 */
package com.cyvalin.zero

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class PageRowLayout(
    val immersive: Boolean,
    val horizontal: Boolean,
    val copyHost: Ref.ObjectRef<SceneRenderer.PageScrollView?>,
    val renderer: SceneRenderer,
    val body: LinearLayout,
    val ratio: Int,
    val mediaHost: View,
    val bodyHost: View,
    activity: Activity
) : LinearLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (immersive && !horizontal && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val availH = MeasureSpec.getSize(heightMeasureSpec)
            val availW = MeasureSpec.getSize(widthMeasureSpec)
            if (availH > 0 && availW > 0) {
                // Measure the body at its natural wrapped height, not the height
                // the copy ScrollView was given.
                copyHost.element?.layoutParams?.height = renderer.WRAP
                copyHost.element?.forceLayout()
                body.forceLayout()
                // An exact width with an unspecified height yields the body's full wrapped height.
                body.measure(MeasureSpec.makeMeasureSpec(availW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                val bodyH = body.measuredHeight
                val remaining = availH - bodyH
                val floor = Math.min(18, ratio) * availH / 100
                val cap = availH * ratio / 100
                // Example with availH 1000 and ratio 60: floor is 180 and cap is 600. A body of
                // 500 leaves 500, which is kept. A body of 900 leaves 100, which is raised to 180.
                // A body of 200 leaves 800, which is cut to 600.
                val mediaH = remaining.coerceIn(floor, cap)
                (mediaHost.layoutParams as LinearLayout.LayoutParams).apply { height = mediaH; weight = 0f }
                (bodyHost.layoutParams as LinearLayout.LayoutParams).apply { height = 0; weight = 1f }
            }
        }
        // The parent measure now uses the layout params just set: a fixed media height and a
        // zero-height, weight-1 body host.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
