/*
 * Packs the composer's views, handler, debounce task and shared Ref holders into a callable
 * object, so that calling it with a string passes all of them and that string to applyVal.
 */
package com.cyvalin.zero

import android.os.Handler
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray

internal class ComposerApplyValue(
    private val et: EditText,
    private val handler: Handler,
    private val debounce: Runnable,
    private val seq: Ref.IntRef,
    private val renderer: SceneRenderer,
    private val suggest: String,
    private val ghost: TextView,
    private val sugRow: LinearLayout,
    private val sugStrip: HorizontalScrollView,
    private val railRow: LinearLayout,
    private val railScroll: HorizontalScrollView,
    private val steerPanel: LinearLayout,
    private val lastChips: Ref.ObjectRef<JSONArray?>,
    private val curSteer: Ref.ObjectRef<JSONArray?>,
    private val applyValue: Ref.ObjectRef<((String) -> Unit)?>,
) : (String) -> Unit {
    /**
     * The Ref holders are shared objects, so any change applyVal makes to seq, lastChips, curSteer
     * or applyValue is seen by every other holder of the same refs.
     */
    override fun invoke(value: String) = applyVal(et, handler, debounce, seq, renderer, suggest, ghost, sugRow, sugStrip, railRow, railScroll, steerPanel, lastChips, curSteer, applyValue, value)
}
