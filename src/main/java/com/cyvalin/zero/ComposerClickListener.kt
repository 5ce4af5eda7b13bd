/*
 * Forwards a click to SceneRenderer.lambda86, passing every constructor value in order and then
 * the clicked view, and keeps nothing of its own between clicks. Its inputs are of two kinds. The
 * three plain Boolean switches, the Strings and the container references are fixed when the
 * listener is built. The five BooleanRef flags, the LongRef, the IntRef and the twelve ObjectRef
 * holders are shared mutable cells, so each click sees whatever values earlier clicks or other
 * code last stored in them.
 */
package com.cyvalin.zero

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSONObject, JSONArray, Map and Sets are held by reference. Changes made to the same objects
 * elsewhere show up on the next click.
 */
class ComposerClickListener(
	val renderer: SceneRenderer,
	val firstInput: EditText,
	val firstSwitch: Boolean,
	val firstFlagRef: Ref.BooleanRef,
	val firstText: String,
	val secondFlagRef: Ref.BooleanRef,
	val longRef: Ref.LongRef,
	val json: JSONObject,
	val firstObjectRef: Ref.ObjectRef<*>,
	val secondInput: EditText,
	val secondObjectRef: Ref.ObjectRef<*>,
	val thirdObjectRef: Ref.ObjectRef<*>,
	val fourthObjectRef: Ref.ObjectRef<*>,
	val thirdFlagRef: Ref.BooleanRef,
	val fifthObjectRef: Ref.ObjectRef<*>,
	val sixthObjectRef: Ref.ObjectRef<*>,
	val fourthFlagRef: Ref.BooleanRef,
	val array: JSONArray,
	val seventhObjectRef: Ref.ObjectRef<*>,
	val eighthObjectRef: Ref.ObjectRef<*>,
	val button: Button,
	val ninthObjectRef: Ref.ObjectRef<*>,
	val firstSet: Set<*>,
	val secondText: String,
	val firstLabel: TextView,
	val firstRow: LinearLayout,
	val secondSwitch: Boolean,
	val firstScroll: HorizontalScrollView,
	val tenthObjectRef: Ref.ObjectRef<*>,
	val progressBar: ProgressBar,
	val secondRow: LinearLayout,
	val secondLabel: TextView,
	val thirdLabel: TextView,
	val thirdSwitch: Boolean,
	val thirdText: String,
	val fourthLabel: TextView,
	val thirdRow: LinearLayout,
	val secondScroll: HorizontalScrollView,
	val fourthRow: LinearLayout,
	val thirdScroll: HorizontalScrollView,
	val fifthRow: LinearLayout,
	val eleventhObjectRef: Ref.ObjectRef<*>,
	val twelfthObjectRef: Ref.ObjectRef<*>,
	val intRef: Ref.IntRef,
	val fourthText: String,
	val fifthFlagRef: Ref.BooleanRef,
	val map: Map<*, *>,
	val secondSet: Set<*>,
) : View.OnClickListener {

	override fun onClick(view: View) {
		// Order must match lambda86 exactly. Two EditTexts, four TextViews, five LinearLayout
		// rows, three HorizontalScrollViews, four Strings, five BooleanRefs and twelve ObjectRefs
		// sit among the arguments, so a swap within any of these groups compiles and silently
		// misroutes data.
		SceneRenderer.lambda86(renderer, firstInput, firstSwitch, firstFlagRef, firstText, secondFlagRef, longRef, json, firstObjectRef, secondInput, secondObjectRef, thirdObjectRef, fourthObjectRef, thirdFlagRef, fifthObjectRef, sixthObjectRef, fourthFlagRef, array, seventhObjectRef, eighthObjectRef, button, ninthObjectRef, firstSet, secondText, firstLabel, firstRow, secondSwitch, firstScroll, tenthObjectRef, progressBar, secondRow, secondLabel, thirdLabel, thirdSwitch, thirdText, fourthLabel, thirdRow, secondScroll, fourthRow, thirdScroll, fifthRow, eleventhObjectRef, twelfthObjectRef, intRef, fourthText, fifthFlagRef, map, secondSet, view)
	}
}
