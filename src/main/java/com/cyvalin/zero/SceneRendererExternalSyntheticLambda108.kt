/*
 * Packages fifteen captured values as a no-argument function. Each invoke passes them, in
 * constructor order, to SceneRenderer.lambda108 and returns its result unchanged.
 */
package com.cyvalin.zero

import android.widget.LinearLayout
import android.widget.TextView

import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref

class SceneRendererExternalSyntheticLambda108(
	val renderer: SceneRenderer,
	val layout: LinearLayout,
	val value: Any?,
	val firstFlagRef: Ref.BooleanRef,
	val textView: TextView,
	val firstSwitch: Boolean,
	val secondSwitch: Boolean,
	val firstText: String,
	val secondText: String,
	val thirdText: String,
	val secondFlagRef: Ref.BooleanRef,
	val callback: Function1<*, *>,
	val longValue: Long,
	val queue: ArrayDeque<*>,
	val thirdFlagRef: Ref.BooleanRef,
) : Function0<Any?> {

	override fun invoke(): Any? {
		// longValue and the two Booleans are fixed at construction. The three BooleanRef flags are
		// read fresh on every call.
		return SceneRenderer.lambda108(renderer, layout, value, firstFlagRef, textView, firstSwitch, secondSwitch, firstText, secondText, thirdText, secondFlagRef, callback, longValue, queue, thirdFlagRef)
	}
}
