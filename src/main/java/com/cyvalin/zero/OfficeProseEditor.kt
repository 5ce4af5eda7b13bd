/*
 * Builds a rich-text editing panel with a toolbar of formatting buttons above an EditText, and a
 * status line and Save button below it. Each toolbar command changes the editor's spans or
 * paragraph markup and then calls changed(). changed() encodes the text with OfficeProse.encode,
 * sets the status by comparing against the initial value, and pushes a snapshot onto a bounded
 * undo history. Undo and redo decode a stored snapshot back into the editor while restoring is
 * set, so the text watcher does not record it as a new edit. Save hands the encoded text to
 * saveValue only when it differs from the initial value.
 */
package com.cyvalin.zero

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

internal class OfficeProseEditor(
    context: Context,
    private val initial: String,
    label: String,
    ink: Int,
    muted: Int,
    surface: Int,
    border: Int,
    accent: Int,
    private val saveValue: (String) -> Unit,
) : LinearLayout(context) {
    val editor = EditText(context)
    private val status = TextView(context)
    /**
     * Holds encoded snapshots, not spans. The first entry starts as the initial value; the status
     * line compares against the initial value to show "All changes saved".
     */
    private val history = mutableListOf(initial)
    /**
     * Index of the snapshot currently shown; entries after it are redo states.
     */
    private var historyIndex = 0
    /**
     * True only while navigate replaces the text, so the watcher's call to changed() cannot push
     * the restored snapshot.
     */
    private var restoring = false

    init {
        orientation = VERTICAL
        val toolbar = LinearLayout(context).apply { orientation = HORIZONTAL }
        val tools = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; addView(toolbar) }
        addView(tools, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        fun tool(label: String, command: () -> Unit) {
            val button = Button(context).apply {
                text = label
                textSize = 13f
                isAllCaps = false
                // Keeps a tap from taking focus away from the editor.
                isFocusable = false
                style(ink, surface, border)
                minWidth = dp(44)
                minimumWidth = dp(44)
                contentDescription = label
                // Span edits made through setSpan do not reach afterTextChanged, so changed() runs
                // here to record formatting; after Undo or Redo it only refreshes the status,
                // because the current snapshot already matches.
                setOnClickListener { command(); changed() }
            }
            toolbar.addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, dp(44)))
        }
        tool("Bold") { toggle(Typeface.BOLD) }
        tool("Italic") { toggle(Typeface.ITALIC) }
        tool("Paragraph") { block("p") }
        tool("Heading") { block("h2") }
        tool("Subheading") { block("h3") }
        tool("Bullets") { block("ul") }
        // The "ol:" prefix marks a numbered list; block() gives each covered line its own number
        // from 1 upward.
        tool("Numbered list") { block("ol:1") }
        tool("Quote") { block("quote") }
        tool("Link") { link() }
        tool("Undo") { navigate(-1) }
        tool("Redo") { navigate(1) }
        editor.apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            gravity = Gravity.TOP or Gravity.START
            textSize = 16f
            minLines = 12
            setHorizontallyScrolling(false)
            setTextColor(ink)
            setHintTextColor(muted)
            hint = "Start writing…"
            setLineSpacing(dp(4).toFloat(), 1.1f)
            background = GradientDrawable().apply { setColor(surface); setStroke(dp(1), border) }
            setPadding(dp(16), dp(18), dp(16), dp(18))
            contentDescription = label.ifEmpty { "Document canvas" }
            // This runs before the watcher is attached below, so loading the initial text records
            // nothing.
            setText(OfficeProse.decode(initial), TextView.BufferType.EDITABLE)
        }
        addView(editor, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val actions = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        status.apply { text = "All changes saved"; textSize = 13f; setTextColor(muted) }
        actions.addView(status, LayoutParams(0, dp(48), 1f))
        Button(context).apply {
            text = "Save"
            isAllCaps = false
            style(accent, surface, border)
            setOnClickListener {
                val saved = OfficeProse.encode(editor.text)
                if (saved != initial) {
                    status.text = "Saving…"
                    saveValue(saved)
                }
            }
        }.let { actions.addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48))) }
        addView(actions, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(value: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(value: Editable) { if (!restoring) changed() }
        })
    }
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    private fun Button.style(ink: Int, surface: Int, border: Int) {
        setTextColor(ink)
        background = GradientDrawable().apply { setColor(surface); cornerRadius = dp(6).toFloat(); setStroke(dp(1), border) }
    }
    private fun changed() {
        val encoded = OfficeProse.encode(editor.text)
        // The status compares against the constructor's initial value, not against the last value
        // passed to saveValue.
        status.text = if (encoded == initial) "All changes saved" else "Unsaved changes"
        if (!restoring && history[historyIndex] != encoded) {
            // A new edit after one or more undos discards the redo entries beyond the current
            // index.
            while (history.size > historyIndex + 1) history.removeAt(history.lastIndex)
            history.add(encoded)
            // Caps history at 80 entries; dropping the oldest shifts every index down, so
            // historyIndex is reset to the last entry (79).
            if (history.size > 80) history.removeAt(0)
            historyIndex = history.lastIndex
        }
    }
    private fun navigate(step: Int) {
        val next = historyIndex + step
        // Steps past either end are ignored, for example Undo at index 0.
        if (next !in history.indices) return
        historyIndex = next
        restoring = true
        editor.setText(OfficeProse.decode(history[next]), TextView.BufferType.EDITABLE)
        // Replacing the text resets the selection, so the cursor is placed at the end.
        editor.setSelection(editor.text.length)
        restoring = false
    }
    private fun toggle(style: Int) {
        // Selection ends can be reversed, or -1 when there is none; min, max and the clamp
        // normalise them.
        val start = min(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0)
        val end = max(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0)
        if (start == end) { status.text = "Select text to format"; return }
        val text = editor.text
        // Matches any span sharing the style bit, so a BOLD_ITALIC span counts when toggling BOLD.
        val existing = text.getSpans(start, end, StyleSpan::class.java).filter { it.style and style != 0 }
        // With no matching span the whole selection gets the style; otherwise the style is
        // removed, even when only part of the selection had it.
        if (existing.isEmpty()) { text.setSpan(StyleSpan(style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); return }
        existing.forEach { span ->
            val spanStart = text.getSpanStart(span); val spanEnd = text.getSpanEnd(span); val value = span.style
            text.removeSpan(span)
            // Example: a BOLD_ITALIC span (3) toggled with BOLD (1) leaves 3 and not 1 = 2,
            // ITALIC, over the overlap, and the two lines below restore the full original style
            // outside the selection.
            val kept = value and style.inv()
            if (kept != 0) text.setSpan(StyleSpan(kept), maxOf(spanStart, start), minOf(spanEnd, end), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (spanStart < start) text.setSpan(StyleSpan(value), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (spanEnd > end) text.setSpan(StyleSpan(value), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    private fun block(kind: String) {
        val text = editor.text
        // Widens the selection to whole lines, from just after the previous newline to the next
        // newline or the end of the text.
        var start = editor.selectionStart.coerceAtLeast(0); while (start > 0 && text[start - 1] != '\n') start--
        var end = editor.selectionEnd.coerceAtLeast(start); while (end < text.length && text[end] != '\n') end++
        var number = 1
        while (start < end) {
            // Each line is passed separately; start = lineEnd + 1 skips the newline. For "a\nb"
            // with "ol:1" the lines become "ol:1" and "ol:2".
            var lineEnd = start; while (lineEnd < end && text[lineEnd] != '\n') lineEnd++
            val lineKind = if (kind.startsWith("ol:")) "ol:${number++}" else kind
            OfficeProse.paragraph(text, start, lineEnd, lineKind)
            start = lineEnd + 1
        }
        editor.requestFocus()
    }
    private fun link() {
        val start = min(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0)
        val end = max(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0)
        if (start == end) { status.text = "Select text to link"; return }
        val input = EditText(context).apply { hint = "https://…"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
        AlertDialog.Builder(context).setTitle("Add link").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Apply") { _, _ ->
            val address = input.text.toString().trim()
            // Only http, https, mailto and root-relative addresses are accepted; changed() is
            // called directly because setSpan does not trigger the watcher.
            if (address.startsWith("https://") || address.startsWith("http://") || address.startsWith("mailto:") || address.startsWith("/")) { editor.text.setSpan(URLSpan(address), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); changed() }
            else status.text = "Enter a valid link"
        }.show()
    }
}
