/*
 * Refreshes an inline player's time display through SceneRenderer.showTime, then re-posts itself
 * on the ui handler every 250 ms while playing. A stopped, throwing or missing player ends the
 * loop.
 */
package com.cyvalin.zero

import android.media.MediaPlayer
import android.os.Handler
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BuildInlineAudioTicker(
    val player: Ref.ObjectRef<MediaPlayer?>,
    val ui: Handler,
    val ready: Ref.BooleanRef,
    val dragging: Ref.BooleanRef,
    val seek: SeekBar,
    val time: TextView
) : Runnable {
    override fun run() {
        SceneRenderer.showTime(player, ready, dragging, seek, time)
        val mp = player.element
        if (mp != null) {
            val playing = try { mp.isPlaying } catch (_: Throwable) { false }
            if (playing) ui.postDelayed(this, 250)
        }
    }
}
