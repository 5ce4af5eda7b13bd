/*
 * Debounces composer edits: each change bumps a sequence number and cancels any pending debounce
 * task, then either clears the suggestion surface at once for blank text or reposts the task 150
 * ms later.
 */
package com.cyvalin.zero

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray

internal class ComposerTextWatcher(
    private val seq: Ref.IntRef,
    private val handler: Handler,
    private val debounce: Runnable,
    private val ghost: TextView,
    private val sugRow: LinearLayout,
    private val sugStrip: HorizontalScrollView,
    private val railRow: LinearLayout,
    private val railScroll: HorizontalScrollView,
    private val steerPanel: LinearLayout,
    private val lastChips: Ref.ObjectRef<JSONArray?>,
    private val curSteer: Ref.ObjectRef<JSONArray?>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Code that kept an earlier seq value can compare it with this one to tell that a newer
        // edit came in.
        seq.element++
        handler.removeCallbacks(debounce)
        val t = s?.toString()
        // Null, empty or whitespace-only text clears at once and leaves no task queued.
        if (t.isNullOrBlank()) clearSurface(ghost, sugRow, sugStrip, railRow, railScroll, steerPanel, lastChips, curSteer) else handler.postDelayed(debounce, 150)
    }
}
