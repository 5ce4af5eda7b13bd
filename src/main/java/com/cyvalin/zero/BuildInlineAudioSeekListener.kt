/*
 * Drives an inline audio row's seek bar. While the user drags, it previews the target time in the
 * label. On release, it seeks a prepared player directly. If the player is not prepared, it
 * prepares one first and seeks once preparation finishes. All player state lives in Ref holders
 * shared with the ticker and renderer, including the dragging flag that showTime also receives.
 */
package com.cyvalin.zero

import android.media.MediaPlayer
import android.os.Handler
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BuildInlineAudioSeekListener(
    val player: Ref.ObjectRef<MediaPlayer?>,
    val ready: Ref.BooleanRef,
    val time: TextView,
    val dragging: Ref.BooleanRef,
    val seek: SeekBar,
    val src: String,
    val playAfterPrepare: Ref.BooleanRef,
    val preparing: Ref.BooleanRef,
    val renderer: SceneRenderer,
    val glyph: TextView,
    val text: TextView,
    val label: String,
    val row: LinearLayout,
    val ui: Handler,
    val ticker: BuildInlineAudioTicker,
    val pendingSeekMs: Ref.IntRef
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Seek bar progress is read as 0 to 1000, so the preview position is progress times duration
     * divided by 1000. For example, progress 250 on a 200000 ms track shows 50000 ms. The Long
     * math keeps the product from overflowing an Int.
     */
    override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
        if (!fromUser) return
        val mp = player.element
        val dur = if (mp != null && ready.element) try { mp.duration } catch (_: Throwable) { 0 } else 0
        if (dur > 0) time.text = "${SceneRenderer.formatClock(((progress.toLong() * dur) / 1000).toInt())} / ${SceneRenderer.formatClock(dur)}"
    }
    override fun onStartTrackingTouch(sb: SeekBar) { dragging.element = true }
    override fun onStopTrackingTouch(sb: SeekBar) {
        dragging.element = false
        val mp = player.element
        if (mp != null && ready.element) {
            val dur = try { mp.duration } catch (_: Throwable) { 0 }
            if (dur > 0) try { mp.seekTo(((sb.progress.toLong() * dur) / 1000).toInt()) } catch (_: Throwable) {}
            SceneRenderer.showTime(player, ready, dragging, seek, time)
        } else {
            // Not ready yet: prepare the player now, then seek once it is prepared.
            val target = sb.progress
            // prepare can replace player.element, so the player is read again afterwards. Its
            // prepared listener is then replaced with one that applies the target remembered
            // before preparing.
            SceneRenderer.prepare(src, playAfterPrepare, preparing, renderer, player, glyph, text, label, row, ui, ticker, ready, dragging, seek, time, pendingSeekMs, false)
            val fresh = player.element
            if (fresh != null) fresh.setOnPreparedListener { p ->
                preparing.element = false; ready.element = true
                val dur = try { p.duration } catch (_: Throwable) { 0 }
                if (dur > 0) try { p.seekTo(((target.toLong() * dur) / 1000).toInt()) } catch (_: Throwable) {}
                if (playAfterPrepare.element) {
                    p.start()
                }
                SceneRenderer.setState(glyph, renderer, text, label, row, ui, ticker, player, ready, dragging, seek, time, playAfterPrepare.element)
            }
        }
    }
}
