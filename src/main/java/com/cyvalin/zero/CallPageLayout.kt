/*
 * Switches a call page between a compact and a roomy look during each measure, setting padding,
 * avatar size and text, and footer circle size to match before the LinearLayout measure runs.
 */
package com.cyvalin.zero

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView

internal class CallPageLayout(
    private val renderer: SceneRenderer,
    private val header: LinearLayout,
    private val callBar: SceneRenderer.CallBar?,
    private val footer: LinearLayout,
    activity: Activity
) : LinearLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Compact when shorter than dp(560) or wider than tall; an 800 by 480 px spec is compact
        // whatever the density.
        val compact = height < renderer.dp(560) || width > height
        // Side padding is dp(14) when compact and dp(24) otherwise; vertical padding is dp(12) or
        // dp(24).
        val pad = renderer.dp(if (compact) 14 else 24)
        setPadding(pad, renderer.dp(if (compact) 12 else 24), pad, renderer.dp(if (compact) 12 else 24))
        renderer.walkViews(header) { view ->
            if (view.tag == "call-avatar") {
                val size = renderer.dp(if (compact) 72 else 104)
                // Params are rewritten only when the size differs, because reassigning
                // layoutParams requests another layout and doing it on every measure would keep
                // requesting them.
                if (view.layoutParams.width != size || view.layoutParams.height != size) {
                    view.layoutParams.width = size
                    view.layoutParams.height = size
                    // Assigning the same object back makes the view pick up the edited width and
                    // height.
                    view.layoutParams = view.layoutParams
                }
                (view as? TextView)?.textSize = if (compact) 30f else 40f
            }
        }
        // The footer circles are resized only when there is no call bar.
        if (callBar == null) {
            renderer.walkViews(footer) { view ->
                if (view.tag == "call-control-circle") {
                    val size = renderer.dp(if (compact) 72 else 88)
                    if (view.layoutParams.width != size || view.layoutParams.height != size) {
                        view.layoutParams.width = size
                        view.layoutParams.height = size
                        view.layoutParams = view.layoutParams
                    }
                }
            }
        }
        // Runs last so the measure uses the padding and child sizes set above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
