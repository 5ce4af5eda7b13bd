package com.cyvalin.zero

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

// Only same-origin loads of the workspace paths stay in the WebView; every other
// navigation is overridden.
class MeetWebViewClient(private val entry: Uri) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val target = request.url
        // Returning true keeps the WebView from loading any cross-origin target.
        if (!sameOrigin(entry, target)) return true
        val allowedPaths = setOf(
            "/call/meet_browser",
            "/call/meet_transcribe",
            "/call/meet_notes",
            "/storage/diskopen"
        )
        // Matched exactly on the encoded path, ignoring the query; a trailing slash or different
        // encoding is not allowed.
        return !allowedPaths.contains(target.encodedPath)
    }
}

/** Same scheme, host and effective port (a missing port is the scheme's default). */
fun sameOrigin(a: Uri, b: Uri): Boolean {
    fun port(u: Uri) = if (u.port != -1) u.port else if (u.scheme.equals("https", true)) 443 else 80
    return a.scheme.equals(b.scheme, true) && a.host.equals(b.host, true) && port(a) == port(b)
}
