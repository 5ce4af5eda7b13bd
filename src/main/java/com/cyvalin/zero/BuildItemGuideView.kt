package com.cyvalin.zero

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class BuildItemGuideView(
    val renderer: SceneRenderer,
    activity: Activity
) : View(activity) {
    val pen: Paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        // Uses the accent colour at alpha 144 of 255.
        it.color = renderer.withAlpha(renderer.cAccent, 144)
        it.strokeWidth = renderer.dpF(1.5f)
    }
    /**
     * Draws a connector: a line down the full height at 3 dp, and a branch at mid-height ending in
     * a dot 6 dp from the right edge.
     */
    override fun onDraw(canvas: Canvas) {
        val x = renderer.dpF(3f)
        val midY = height / 2f
        canvas.drawLine(x, 0f, x, height.toFloat(), pen)
        canvas.drawLine(x, midY, width - renderer.dpF(6f), midY, pen)
        canvas.drawCircle(width - renderer.dpF(6f), midY, renderer.dpF(2.7f), pen)
    }
}
