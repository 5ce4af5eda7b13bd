package com.cyvalin.zero

import android.app.Activity
import android.widget.ScrollView

// Caps the height at 32% of the available height, but never below 64dp.
class TickHostScrollView(private val renderer: SceneRenderer, activity: Activity) : ScrollView(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // AT_MOST lets shorter content stay short. With 1000px available the cap is 320px, and an
        // incoming size of 0 caps at 64dp.
        val capped = MeasureSpec.makeMeasureSpec(
            maxOf(renderer.dp(64), (h * 0.32f).toInt()),
            MeasureSpec.AT_MOST
        )
        super.onMeasure(widthMeasureSpec, capped)
    }
}
