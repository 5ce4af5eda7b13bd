/*
 * One-shot layout listener that scrolls a horizontal strip so the selected pill is centred. It
 * acts only if the gesture layer's current pillScroll is still this viewport and the pill is
 * visible.
 */
package com.cyvalin.zero

import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.TextView

import kotlin.ranges.coerceAtLeast

class SheetChoicesCenterListener internal constructor(
	internal val viewport: HorizontalScrollView,
	internal val layer: SceneRenderer.GestureLayer,
	internal val selected: TextView,
) : ViewTreeObserver.OnGlobalLayoutListener {

	override fun onGlobalLayout() {
		// Removed first so it acts on a single layout pass, even when the checks below fail.
		viewport.viewTreeObserver.removeOnGlobalLayoutListener(this)
		// Center the selected pill in the viewport once it has been laid out
		if (layer.pillScroll === viewport && selected.isShown) {
			// Example: left 500, width 100, viewport 300 gives 500+50-150 = 400. A pill near the
			// start gives a negative value, which is clamped to 0.
			viewport.scrollTo((selected.left + selected.width / 2 - viewport.width / 2).coerceAtLeast(0), 0)
		}
	}
}
