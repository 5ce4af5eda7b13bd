/*
 * Ties inline video playback to the view's window attachment and shares playSequence with
 * VideoPlayerListener, which drops a first-frame callback whose captured number no longer matches.
 */
package com.cyvalin.zero

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Starts playback on attach when autoPlay is set; on detach, invalidates the current
// playback sequence, releases the player and shows the cover again.
class VideoAttachListener(
    private val autoPlay: Boolean,
    private val playSequence: Ref.IntRef,
    private val source: String,
    private val renderer: SceneRenderer,
    private val lookup: String,
    private val release: Ref.ObjectRef<(() -> Unit)?>,
    private val glyph: TextView,
    private val cover: FrameLayout,
    private val previewHeight: Int,
    private val frame: FrameLayout,
    private val muted: Boolean,
    private val fixedHeight: Int?,
    private val fill: Boolean
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // Without autoPlay, attaching starts nothing and leaves the cover as it is.
        if (autoPlay) {
            startPlayback(
                playSequence,
                source,
                renderer,
                lookup,
                release,
                glyph,
                cover,
                previewHeight,
                frame,
                muted,
                fixedHeight,
                fill
            )
        }
    }

    override fun onViewDetachedFromWindow(v: View) {
        // Bumping the counter before releasing means a late first-frame callback from the old
        // player no longer matches and is ignored.
        playSequence.element++
        stopPlayback(release)
        showCover(glyph, cover, "▶", true)
    }
}
