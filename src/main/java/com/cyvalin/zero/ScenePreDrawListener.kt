/*
 * Measures how long a scene took to reach its first drawn frame and reports per-stage timings to
 * SceneTiming under a short scene name.
 */
package com.cyvalin.zero

import android.net.Uri
import android.os.SystemClock
import android.view.ViewTreeObserver

class ScenePreDrawListener(
    private val renderer: SceneRenderer,
    private val paintedGeneration: Long,
    private val action: String,
    private val method: String,
    private val urlStr: String,
    private val receivedAt: Long,
    private val requestedAt: Long,
    private val buildAt: Long,
    private val builtAt: Long
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // One-shot: remove itself, then record timings only if the scene hasn't
        // been replaced since. Always lets the frame draw.
        if (renderer.root.viewTreeObserver.isAlive) {
            renderer.root.viewTreeObserver.removeOnPreDrawListener(this)
        }
        if (paintedGeneration == renderer.sceneGeneration) {
            val scene = Uri.parse(action).path
                ?.trimEnd('/')
                ?.substringAfterLast('/')
                ?.takeIf { it.isNotEmpty() } ?: "home"
            // Both bare and bracketed IPv6 loopback forms are listed, so the match holds whichever
            // form the host comes back in.
            val loopback = setOf(
                "127.0.0.1",
                "localhost",
                "::1",
                "[::1]"
            )
            // The stages are request-to-receive, receive-to-build, the build itself and
            // request-to-first-draw; the passed timestamps must come from elapsedRealtime for
            // these differences to hold.
            SceneTiming.record(
                renderer.activity, scene, method,
                loopback.contains(Uri.parse(urlStr).host),
                receivedAt - requestedAt,
                buildAt - receivedAt,
                builtAt - buildAt,
                SystemClock.elapsedRealtime() - requestedAt
            )
        }
        return true
    }
}
