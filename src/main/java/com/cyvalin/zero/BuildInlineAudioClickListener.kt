/*
 * Adapts a click to one static call: on each click it passes all sixteen captured values
 * unchanged, followed by the clicked view, to SceneRenderer.lambda7. The four BooleanRef flags,
 * the IntRef and the ObjectRef are shared holders, so any value the call writes into them stays
 * there for the next click and for every other holder of the same Ref.
 */
package com.cyvalin.zero

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import kotlin.jvm.internal.Ref

class BuildInlineAudioClickListener(
	val objectRef: Ref.ObjectRef<*>,
	val firstFlagRef: Ref.BooleanRef,
	val firstLabel: TextView,
	val renderer: SceneRenderer,
	val secondLabel: TextView,
	val firstText: String,
	val layout: LinearLayout,
	val handler: Handler,
	val ticker: BuildInlineAudioTicker,
	val secondFlagRef: Ref.BooleanRef,
	val seekBar: SeekBar,
	val thirdLabel: TextView,
	val thirdFlagRef: Ref.BooleanRef,
	val secondText: String,
	val fourthFlagRef: Ref.BooleanRef,
	val intRef: Ref.IntRef,
) : View.OnClickListener {

	override fun onClick(view: View) {
		// Arguments follow lambda7's parameter order. Several neighbours share a type (three
		// TextViews, two Strings, four BooleanRefs), so swapping two of them still compiles.
		SceneRenderer.lambda7(objectRef, firstFlagRef, firstLabel, renderer, secondLabel, firstText, layout, handler, ticker, secondFlagRef, seekBar, thirdLabel, thirdFlagRef, secondText, fourthFlagRef, intRef, view)
	}
}
