/*
 * Wraps SceneRenderer.lambda58 as a one-argument function. It appends the nullable Int passed to
 * invoke after the ten captured values and returns lambda58's result.
 */
package com.cyvalin.zero

import android.util.DisplayMetrics
import android.widget.LinearLayout
import android.widget.ScrollView

import kotlin.jvm.internal.Ref

class SceneRendererExternalSyntheticLambda58(
	val firstInt: Int,
	val secondInt: Int,
	val firstFloat: Float,
	val secondFloat: Float,
	val thirdFloat: Float,
	val renderer: SceneRenderer,
	val intRef: Ref.IntRef,
	val metrics: DisplayMetrics,
	val params: LinearLayout.LayoutParams,
	val scrollView: ScrollView,
) : Function1<Int?, Any?> {

	override fun invoke(value: Int?): Any? {
		// The three Floats and the two Ints are adjacent, so their order against lambda58 must be
		// kept by hand.
		return SceneRenderer.lambda58(firstInt, secondInt, firstFloat, secondFloat, thirdFloat, renderer, intRef, metrics, params, scrollView, value)
	}
}
