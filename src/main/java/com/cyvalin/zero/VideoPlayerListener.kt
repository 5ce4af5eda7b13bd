/*
 * Handles player events for one playback, identified by the sequence number captured at
 * construction and compared with the shared playSequence counter. Size changes go to fit, the
 * first rendered frame hides the cover, and errors go to fail.
 */
package com.cyvalin.zero

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.PlayerView
import kotlin.jvm.internal.Ref

class VideoPlayerListener(
    private val view: PlayerView,
    private val fill: Boolean,
    private val fixedHeight: Int?,
    private val renderer: SceneRenderer,
    private val frame: FrameLayout,
    private val sequence: Int,
    private val playSequence: Ref.IntRef,
    private val cover: FrameLayout,
    private val release: Ref.ObjectRef<(() -> Unit)?>,
    private val glyph: TextView
) : Player.Listener {
    /**
     * Not gated by the sequence, so a size change is applied even for a superseded playback.
     */
    override fun onVideoSizeChanged(size: VideoSize) {
        fit(
            fill,
            fixedHeight,
            renderer,
            frame,
            view,
            size.width,
            size.height
        )
    }

    override fun onRenderedFirstFrame() {
        // Ignore frames from a playback that has since been superseded.
        if (sequence != playSequence.element) return
        Log.i("zero", "inline video started: rtsp")
        cover.visibility = View.GONE
    }

    override fun onPlayerError(error: PlaybackException) {
        // errorCodeName is PlaybackException's symbolic name for the error code; the captured
        // sequence goes along with the shared counter.
        fail(playSequence, release, glyph, cover, sequence, error.errorCodeName)
    }
}
