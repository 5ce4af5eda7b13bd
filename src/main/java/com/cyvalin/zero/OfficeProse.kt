/*
 * Converts between a small line-based markdown dialect and Android spanned text, in both
 * directions. decode splits the input into lines, tracks code fences, strips each line's block
 * prefix and passes the rest to inline, which turns markers into style, monospace and link spans.
 * paragraph then tags the line with a "zero.block" Annotation holding its kind ("p", "h1" to "h3",
 * "quote", "ul" or "ol:" plus a number), along with a matching display span. encode reads only
 * that annotation to rebuild the prefixes, and inlineMarkdown turns character spans back into
 * markers.
 */
package com.cyvalin.zero

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Annotation
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.BulletSpan
import android.text.style.LeadingMarginSpan
import android.text.style.MetricAffectingSpan
import android.text.style.QuoteSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan

object OfficeProse {
    /**
     * Alternatives are tried left to right, so *** is matched before ** and ** before *. No marker
     * can contain its own delimiter unescaped, so styles never nest. A backslash escapes the next
     * character: encode writes \\, \*, \`, \[ and \] in text and \\ and \) in a link address. The
     * last alternative is such an escape outside any marker.
     */
    private val escaped = Regex("\\\\([\\\\*`\\[\\]()])")
    /**
     * Groups 1 to 3 hold bold-italic, bold and italic content, 4 holds code, 5 and 6 hold link
     * text and address, and 7 holds a whole stray escape.
     */
    private val tokens = Regex("\\*\\*\\*((?:\\\\.|[^*\\\\])+)\\*\\*\\*|\\*\\*((?:\\\\.|[^*\\\\])+)\\*\\*|\\*((?:\\\\.|[^*\\\\])+)\\*|`((?:\\\\.|[^`\\\\])+)`|\\[((?:\\\\.|[^\\]\\\\])+)\\]\\(((?:\\\\.|[^)\\\\])+)\\)|(${escaped.pattern})")

    /**
     * Text between matches is copied as is, and each match adds its unescaped content with one
     * span over just that content; for example "a **b** c" gives "a b c" with bold over index 2 to
     * 3.
     */
    fun inline(value: String): SpannableStringBuilder {
        val output = SpannableStringBuilder()
        var cursor = 0
        for (match in tokens.findAll(value)) {
            output.append(value.substring(cursor, match.range.first))
            // Recorded after the text before the match is appended, so the span starts at the
            // content and not at the marker.
            val start = output.length
            // When groups 1 to 4 are all null, the link alternative matched and group 5 is set, or
            // else the escape alternative, whose group 7 is the escape itself.
            val text = match.groups[1]?.value ?: match.groups[2]?.value ?: match.groups[3]?.value ?: match.groups[4]?.value ?: match.groups[5]?.value ?: match.groups[7]!!.value
            output.append(text.replace(escaped, "$1"))
            // An escape outside any marker is its character alone, with no span.
            if (match.groups[7] == null) output.setSpan(
                when {
                    match.groups[1] != null -> StyleSpan(Typeface.BOLD_ITALIC)
                    match.groups[2] != null -> StyleSpan(Typeface.BOLD)
                    match.groups[3] != null -> StyleSpan(Typeface.ITALIC)
                    match.groups[4] != null -> TypefaceSpan("monospace")
                    else -> URLSpan(match.groups[6]!!.value.replace(escaped, "$1"))
                },
                start,
                output.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            cursor = match.range.last + 1
        }
        // With no match at all, this appends the whole string and no span is set.
        output.append(value.substring(cursor))
        return output
    }

    fun decode(markdown: String): SpannableStringBuilder {
        val output = SpannableStringBuilder()
        var code = false
        // CRLF is normalised first, and the newline is appended before every line after the first,
        // so no block span ever covers a newline.
        markdown.replace("\r\n", "\n").split('\n').forEachIndexed { index, source ->
            var line = source
            if (index > 0) output.append('\n')
            // A fence line flips the code state and is kept verbatim without spans, as is every
            // line until the next fence.
            if (line.startsWith("```")) {
                code = !code
                output.append(line)
                return@forEachIndexed
            }
            if (code) {
                output.append(line)
                return@forEachIndexed
            }
            // A heading needs one to three # signs and a space, so "#### x" or "#x" falls through
            // to a plain paragraph; headings are checked before quotes and lists.
            val heading = Regex("^(#{1,3}) +(.+)$").matchEntire(line)
            val ordered = Regex("^([0-9]+)[.)] +(.+)$").matchEntire(line)
            val kind: String
            when {
                heading != null -> {
                    kind = "h" + heading.groupValues[1].length
                    line = heading.groupValues[2]
                }
                line.startsWith("> ") -> {
                    kind = "quote"
                    line = line.drop(2)
                }
                // "**bold**" is not a bullet, since each prefix needs a space right after its
                // first character.
                line.startsWith("- ") || line.startsWith("* ") || line.startsWith("+ ") -> {
                    kind = "ul"
                    line = line.drop(2)
                }
                ordered != null -> {
                    // The number stays as text in the kind, so "7) step" gives "ol:7", which
                    // encode writes back as "7. ".
                    kind = "ol:" + ordered.groupValues[1]
                    line = ordered.groupValues[2]
                }
                else -> kind = "p"
            }
            val start = output.length
            output.append(inline(line))
            // A line whose content is empty gets no block span, and encode reads such a line as
            // "p".
            if (output.length > start) paragraph(output, start, output.length, kind)
        }
        return output
    }

    /**
     * Removes every block span overlapping the range, including any that reach past it, then tags
     * the range again, so a caller can change a line's kind; when start >= end only the clearing
     * happens, and "p" gets the annotation alone.
     */
    fun paragraph(text: Spannable, start: Int, end: Int, kind: String) {
        for (span in text.getSpans(start, end, Annotation::class.java)) if (span.key == "zero.block") text.removeSpan(span)
        for (span in text.getSpans(start, end, Heading::class.java)) text.removeSpan(span)
        for (span in text.getSpans(start, end, BulletSpan::class.java)) text.removeSpan(span)
        for (span in text.getSpans(start, end, QuoteSpan::class.java)) text.removeSpan(span)
        for (span in text.getSpans(start, end, LeadingMarginSpan.Standard::class.java)) text.removeSpan(span)
        for (span in text.getSpans(start, end, NumberMarker::class.java)) text.removeSpan(span)
        if (start >= end) return
        text.setSpan(Annotation("zero.block", kind), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        when {
            // An "h" kind without a valid number falls back to level 2.
            kind.startsWith("h") -> text.setSpan(Heading(kind.drop(1).toIntOrNull() ?: 2), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            kind == "ul" -> text.setSpan(BulletSpan(20), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            kind == "quote" -> text.setSpan(QuoteSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            kind.startsWith("ol:") -> text.setSpan(NumberMarker(kind.drop(3)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun encode(text: Spanned): String {
        val output = StringBuilder()
        var start = 0
        var code = false
        // Using <= lets a trailing newline produce a final empty line, so "a\n" encodes back to
        // "a\n", and empty text gives "".
        while (start <= text.length) {
            var end = start
            while (end < text.length && text[end] != '\n') end++
            val kind = if (end > start) text.getSpans(start, end, Annotation::class.java).firstOrNull { it.key == "zero.block" }?.value ?: "p" else "p"
            output.append(when {
                kind.matches(Regex("h[1-3]")) -> "#".repeat(kind.drop(1).toInt()) + " "
                kind == "quote" -> "> "
                kind == "ul" -> "- "
                kind.startsWith("ol:") -> kind.drop(3) + ". "
                else -> ""
            })
            // Fence lines and the lines between them are not escaped, since decode keeps them as
            // they are.
            val fence = text.startsWith("```", start)
            // Toggled before the escape flag is computed: an opening fence sets code, so the lines
            // up to the closing fence are unescaped, and the fence lines themselves are unescaped
            // through !fence.
            if (fence) code = !code
            output.append(inlineMarkdown(text, start, end, !fence && !code))
            if (end == text.length) break
            output.append('\n')
            start = end + 1
        }
        return output.toString()
    }

    /**
     * Builds the marker list for each character; link, bold, italic and code are always added in
     * that order, so a change to any of them closes and reopens all.
     */
    private fun inlineMarkdown(text: Spanned, start: Int, end: Int, escape: Boolean): String {
        data class Mark(val key: String, val open: String, val close: String)
        var active = emptyList<Mark>()
        val output = StringBuilder()
        for (index in start until end) {
            val next = mutableListOf<Mark>()
            /**
             * The key includes the address, so adjacent links with different addresses are split;
             * backslash is doubled before ")" is escaped, so decode's escape pattern restores the
             * address.
             */
            text.getSpans(index, index + 1, URLSpan::class.java).firstOrNull()?.let { next.add(Mark("link:${it.url}", "[", "](${it.url.replace("\\", "\\\\").replace(")", "\\)")})")) }
            /**
             * Styles are ORed, so a BOLD_ITALIC span (value 3) sets both bits and opens "**" then
             * "*", giving the "***" that decode's first alternative reads.
             */
            var style = text.getSpans(index, index + 1, StyleSpan::class.java).fold(0) { value, span -> value or span.style }
            if (style and Typeface.BOLD != 0) next.add(Mark("bold", "**", "**"))
            if (style and Typeface.ITALIC != 0) next.add(Mark("italic", "*", "*"))
            if (text.getSpans(index, index + 1, TypefaceSpan::class.java).any { it.family == "monospace" }) next.add(Mark("code", "`", "`"))
            /**
             * Marks stay open while the next character has the same ones; otherwise all close and
             * the next ones open, since decode reads no nested markers. For example, bold over
             * "ab" with italic over "b" gives "**a*****b***".
             */
            val same = if (active == next) active.size else 0
            /**
             * Open marks close innermost first, the reverse of the order they opened in.
             */
            for (close in active.indices.reversed()) if (close >= same) output.append(active[close].close)
            for (open in same until next.size) output.append(next[open].open)
            // Characters that decode reads as markers are escaped, so plain text stays plain.
            if (escape && text[index] in "\\*`[]") output.append('\\')
            output.append(text[index])
            active = next
        }
        // Whatever is still open closes at the end of the line, so no marker ever spans a newline.
        for (close in active.reversed()) output.append(close.close)
        return output.toString()
    }

    /**
     * Scales text by level (1.7, 1.4, or 1.2 for any other level) and makes it bold, in both
     * measuring and drawing, so the layout matches what is drawn.
     */
    private class Heading(private val level: Int) : MetricAffectingSpan() {
        override fun updateDrawState(p: TextPaint) = apply(p)
        override fun updateMeasureState(p: TextPaint) = apply(p)
        private fun apply(p: TextPaint) {
            p.textSize *= when (level) { 1 -> 1.7f; 2 -> 1.4f; else -> 1.2f }
            p.typeface = Typeface.create(p.typeface, Typeface.BOLD)
        }
    }

    /**
     * Reserves 36 px on every line of the paragraph but draws "number." only on the first, at the
     * margin start, with the paragraph's own paint.
     */
    private class NumberMarker(private val number: String) : LeadingMarginSpan {
        override fun getLeadingMargin(first: Boolean) = 36
        override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?) {
            if (first) c.drawText("$number.", x.toFloat(), baseline.toFloat(), p)
        }
    }
}
