/*
 * Decides whether a notification link is a call ring, and builds the paths a call notice needs.
 * incomingCallNotice accepts only relative links: either /call/screen with ring=1, or the
 * two-segment /{thing}/call_ring form. Any exception during parsing gives false through
 * runCatching. callNoticeActions reads the link's query into a map and picks the call id and the
 * calling thing. From those it builds the ring, answer, decline and hang-up paths, using
 * /call/control and /call/hangup for a /call/screen link and per-thing paths otherwise.
 */
package com.cyvalin.zero

import android.net.Uri
import java.net.URLDecoder
import java.net.URLEncoder

private const val NL: Byte = 0x0A

/** Whether a notification link is a live call ring. */
fun incomingCallNotice(link: String): Boolean =
    runCatching {
        val uri = Uri.parse(link)
        if (uri.scheme != null || uri.authority != null) return@runCatching false
        val call = uri.getQueryParameter("") ?: ""
        if (!Regex("").matches(call)) return@runCatching false
        val path = uri.pathSegments
        // The path must match exactly, and ring must be the string "1"; ring=2 or a missing ring
        // gives false.
        if (uri.path == "/call/screen") {
            uri.getQueryParameter("ring") == "1" && isPlainSegment(uri.getQueryParameter("") ?: "")
        } else {
            // Otherwise accept only the two-segment `/{thing}/call_ring` form.
            path.size == 2 && path[1] == "call_ring" && isPlainSegment(path[0])
        }
    }.getOrDefault(false)

private fun isPlainSegment(value: String): Boolean = Regex("").matches(value) && value != "." && value != ".."

/**
 * A malformed escape such as "%zz" makes URLDecoder throw, and the raw text is kept instead.
 */
private fun decodeNoticePart(value: String): String =
    runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)

private fun encodeNoticePart(value: String): String = URLEncoder.encode(value, "UTF-8")

/**
 * Builds the ring link and the answer, decline and hang-up actions for a call notice.
 */
internal fun callNoticeActions(
    thing: String,
    noticeId: String,
    link: String,
): CallNoticeActions {
    val query =
        link
            .substringAfter(
                '?',
                "",
            ).split(
                *charArrayOf(),
            ).mapNotNull {
                val separator = it.indexOf('=')
                // A separator at 0 ("=x") or missing (-1) drops the piece; toMap keeps the last
                // pair when a key repeats.
                if (separator <= 0)
                    null
                else {
                    it.substring(
                        0,
                        separator,
                    ) to
                        decodeNoticePart(it.substring(separator + 1))
                }
            }.toMap()
    // A missing or empty value falls back to noticeId.
    val call = query[""]?.ifEmpty { noticeId } ?: noticeId
    val number = query[""].orEmpty()
    // Both conditions are needed; a /call/screen link with no number takes the older per-thing
    // branch.
    val modern = link.substringBefore('?') == "/call/screen" && number.isNotEmpty()
    val callThing =
        if (modern) {
            number
        } else {
            // Older ring links carry the thing as the first path segment.
            link
                .substringBefore('?')
                .trimStart(*charArrayOf())
                .substringBefore('/')
                .ifEmpty { thing }
        }
    val eventPart = encodeNoticePart(call)
    // A non-empty link is reused as the ring link unchanged; only an empty link gets one built
    // here.
    val ring = link.ifEmpty { "/$callThing/call_ring?id=$eventPart" }
    if (modern) {
        val control = "/call/control?to=" + encodeNoticePart(callThing) + "" + eventPart
        return CallNoticeActions(
            callThing,
            call,
            ring,
            "$control&op=answer",
            "$control&op=decline",
            "/call/hangup?to=" + encodeNoticePart(callThing) + "" + eventPart,
        )
    }
    // With callThing "bob" and call "7", answer becomes "/bob/answer?id=7"; callThing goes in
    // unencoded here, while the modern branch encodes it.
    return CallNoticeActions(
        callThing,
        call,
        ring,
        "/$callThing/answer?id=$eventPart",
        "/$callThing/decline?id=$eventPart",
        "/$callThing/hangup?id=$eventPart",
    )
}
