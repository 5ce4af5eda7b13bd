package com.cyvalin.zero

import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.text.style.URLSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The document editor's text, saved as markdown and read back. */
@RunWith(RobolectricTestRunner::class)
class OfficeProseTest {
    @Test fun savedTextReadsBackAsWritten() {
        // Plain stars, backticks, brackets and backslashes stay plain; a link keeps its whole address.
        val text = SpannableStringBuilder("2 * 3 * 4, `x` [y] a\\b, bold a*b, see here")
        val bold = text.indexOf("a*b")
        text.setSpan(StyleSpan(Typeface.BOLD), bold, bold + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(URLSpan("https://example.org/a_(b)"), text.length - 4, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val back = OfficeProse.decode(OfficeProse.encode(text))
        assertEquals(text.toString(), back.toString())
        val styled = back.getSpans(0, back.length, StyleSpan::class.java).single()
        assertEquals(bold to bold + 3, back.getSpanStart(styled) to back.getSpanEnd(styled))
        assertEquals("https://example.org/a_(b)", back.getSpans(0, back.length, URLSpan::class.java).single().url)
        // Overlapping styles, and words typed in front of a heading, are saved so that they read back.
        val edited = SpannableStringBuilder("Title\nabc")
        OfficeProse.paragraph(edited, 0, 5, "h1")
        edited.insert(0, "My ")
        edited.setSpan(StyleSpan(Typeface.BOLD), 9, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        edited.setSpan(StyleSpan(Typeface.ITALIC), 10, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val saved = OfficeProse.encode(edited)
        assertEquals("# My Title\n**a*****b*****c**", saved)
        assertEquals("My Title\nabc", OfficeProse.decode(saved).toString())
        // A fenced block is kept as it is.
        val fenced = "```\n*a* `b`\n```"
        assertEquals(fenced, OfficeProse.encode(OfficeProse.decode(fenced)))
    }
}
