/*
 * Packages twenty-three captured values, including a Handler and a Runnable, as a no-argument
 * function. Each invoke hands them unchanged to SceneRenderer.lambda211 and returns whatever that
 * call returns.
 */
package com.cyvalin.zero

import android.os.Handler
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref

import org.json.JSONObject

class SceneRendererExternalSyntheticLambda211(
	val handler: Handler,
	val runnable: Runnable,
	val renderer: SceneRenderer,
	val layout: LinearLayout,
	val firstFlagRef: Ref.BooleanRef,
	val firstSwitch: Boolean,
	val secondSwitch: Boolean,
	val secondFlagRef: Ref.BooleanRef,
	val textView: TextView,
	val firstCallback: Function1<*, *>,
	val value: Any?,
	val thirdFlagRef: Ref.BooleanRef,
	val firstText: String,
	val secondText: String,
	val thirdText: String,
	val fourthFlagRef: Ref.BooleanRef,
	val secondCallback: Function1<*, *>,
	val longValue: Long,
	val queue: ArrayDeque<*>,
	val fifthFlagRef: Ref.BooleanRef,
	val sixthFlagRef: Ref.BooleanRef,
	val json: JSONObject,
	val fourthText: String,
) : Function0<Any?> {

	override fun invoke(): Any? {
		// Keep this order in step with lambda211. Six BooleanRefs, four Strings, two Function1
		// callbacks and two Booleans would each compile if swapped. Every call reads the flags'
		// current values, not those at construction.
		return SceneRenderer.lambda211(handler, runnable, renderer, layout, firstFlagRef, firstSwitch, secondSwitch, secondFlagRef, textView, firstCallback, value, thirdFlagRef, firstText, secondText, thirdText, fourthFlagRef, secondCallback, longValue, queue, fifthFlagRef, sixthFlagRef, json, fourthText)
	}
}
