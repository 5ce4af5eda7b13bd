/*
 * Packages nine values, four of them plain Booleans, as a no-argument function that calls
 * SceneRenderer.lambda70 with them and returns its result.
 */
package com.cyvalin.zero

import android.content.SharedPreferences
import android.util.DisplayMetrics
import android.widget.FrameLayout

class SceneRendererExternalSyntheticLambda70(
	val intValue: Int,
	val renderer: SceneRenderer,
	val frame: FrameLayout,
	val firstSwitch: Boolean,
	val secondSwitch: Boolean,
	val preferences: SharedPreferences,
	val metrics: DisplayMetrics,
	val thirdSwitch: Boolean,
	val fourthSwitch: Boolean,
) : Function0<Any?> {

	override fun invoke(): Any? {
		// The four Boolean switches are fixed at construction and sit in two adjacent pairs, so
		// keep their order matched to lambda70.
		return SceneRenderer.lambda70(intValue, renderer, frame, firstSwitch, secondSwitch, preferences, metrics, thirdSwitch, fourthSwitch)
	}
}
