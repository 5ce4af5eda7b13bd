/*
 * Recomputes the send button's state on every text change by passing the whole composer state to
 * updateSend; the before and after callbacks do nothing.
 */
package com.cyvalin.zero

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ComposerSendWatcher(
    private val coding: Boolean,
    private val toolbar: HorizontalScrollView,
    private val workPhase: Ref.ObjectRef<String?>,
    private val activitySpinner: ProgressBar,
    private val activityStatus: LinearLayout,
    private val activityLabel: TextView,
    private val inlineMode: Boolean,
    private val busy: Ref.BooleanRef,
    private val et: EditText,
    private val stopAction: String,
    private val renderer: SceneRenderer,
    private val deliveryField: EditText,
    private val deliveryMode: TextView,
    private val send: Button,
    private val sending: Ref.BooleanRef,
    private val modern: Boolean,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    /**
     * Runs from onTextChanged, so updateSend sees the edit's new text; busy, sending and workPhase
     * are refs read at call time, while coding, inlineMode and modern stay fixed from
     * construction, so changing those modes needs a new watcher.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
        updateSend(coding, toolbar, workPhase, activitySpinner, activityStatus, activityLabel, inlineMode, busy, et, stopAction, renderer, deliveryField, deliveryMode, send, sending, modern)
    override fun afterTextChanged(s: Editable?) {}
}
