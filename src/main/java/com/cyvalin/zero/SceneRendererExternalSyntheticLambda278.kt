/*
 * Wraps SceneRenderer.lambda278 as a one-argument function. It appends the Int given to invoke
 * after the seven captured values and returns the result as is.
 */
package com.cyvalin.zero

import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

class SceneRendererExternalSyntheticLambda278(
	val renderer: SceneRenderer,
	val firstInt: Int,
	val secondInt: Int,
	val firstIntRef: Ref.IntRef,
	val secondIntRef: Ref.IntRef,
	val params: LinearLayout.LayoutParams,
	val layout: LinearLayout,
) : Function1<Int?, Any?> {

	/**
	 * value may be null and is forwarded unchecked.
	 */
	override fun invoke(value: Int?): Any? {
		return SceneRenderer.lambda278(renderer, firstInt, secondInt, firstIntRef, secondIntRef, params, layout, value)
	}
}
