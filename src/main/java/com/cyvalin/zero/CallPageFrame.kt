/*
 * Frame for a call page that sizes the view tagged call-video-controls on each measure and passes
 * touches to the renderer's call stage when that stage belongs to this frame.
 */
package com.cyvalin.zero

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

internal class CallPageFrame(private val renderer: SceneRenderer, activity: Activity) : FrameLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        findViewWithTag<View>("call-video-controls")?.run {
            // Width is capped at dp(640), and the bottom margin puts the controls dp(16) above the
            // bottom inset that barsOver reports for this size.
            layoutParams.width = MeasureSpec.getSize(widthMeasureSpec).coerceAtMost(renderer.dp(640))
            (layoutParams as? MarginLayoutParams)?.bottomMargin = renderer.dp(16) + ZeroVideoCallView.barsOver(
                this@CallPageFrame,
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
            ).bottom
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The stage sees every event first, then normal dispatch still runs.
        renderer.callStage?.takeIf { it.frame === this }?.touch(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Claiming touches while this frame's stage has a picture keeps the later events of a gesture
     * coming to this frame.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        renderer.callStage?.takeIf { it.frame === this }?.picture != null || super.onTouchEvent(ev)
}
