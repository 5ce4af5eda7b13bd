/*
 * Plays the sound of the zero.call notification channel for a ringing call, for at most 60 seconds
 * or until the given deadline. start checks device and channel settings, creates a Playback and
 * schedules tick on the main looper at most 500 ms later. tick stops playback once time runs out,
 * once stillRinging stops returning true or once the permitted sound changes. All state is shared
 * by these synchronized methods and is reset only by stop.
 */
package com.cyvalin.zero

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.Looper
import android.os.SystemClock.elapsedRealtime

internal class ForegroundCallRinger(
    context: Context,
    private val create: (Context, Uri) -> Playback? = { ctx, uri -> RingtoneManager.getRingtone(ctx, uri)?.let(::AndroidPlayback) }
) {
    private val ctx = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private var playback: Playback? = null
    private var notice = ""
    private var until = 0L
    private var live: (() -> Boolean)? = null
    private var sound = ""
    private val check = Runnable { tick() }

    // Returns the channel sound only if notifications are on, the ringer is normal with ring
    // volume above zero, no interruption filter is active and the channel's importance is at least
    // default. In any other case, or on any exception, it returns null.
    private fun permittedSound(): Uri? = runCatching {
        val n = ctx.getSystemService(NotificationManager::class.java) ?: return@runCatching null
        val a = ctx.getSystemService(AudioManager::class.java) ?: return@runCatching null
        if (!n.areNotificationsEnabled() ||
            a.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            a.getStreamVolume(AudioManager.STREAM_RING) <= 0 ||
            n.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        ) return@runCatching null
        val c = n.getNotificationChannel("zero.call") ?: return@runCatching null
        if (c.importance < NotificationManager.IMPORTANCE_DEFAULT) return@runCatching null
        c.sound
    }.getOrNull()

    @Synchronized fun start(id: String, deadlineMillis: Long, stillRinging: () -> Boolean): Boolean {
        if (!runCatching { stillRinging() }.getOrDefault(false)) return false
        // Example: a deadline 90 s away gives 60000 ms, and one 200 ms away gives 200, which also
        // becomes the first check delay.
        val remaining = minOf(60_000L, deadlineMillis - System.currentTimeMillis())
        if (remaining <= 0) return false
        val uri = permittedSound() ?: return false
        // A running playback that is still within its time and still ringing is kept instead of
        // restarted.
        if (playback != null && elapsedRealtime() < until && runCatching { live?.invoke() == true }.getOrDefault(false)) return true
        stop()
        return try {
            val next = create(ctx, uri) ?: return false
            playback = next; notice = id; sound = uri.toString(); until = elapsedRealtime() + remaining; live = stillRinging
            next.play(SDK_INT >= 28)
            handler.postDelayed(check, minOf(500L, remaining))
            true
        } catch (_: Exception) { stop(); false }
    }

    @Synchronized private fun tick() {
        val current = playback ?: return
        val remaining = until - elapsedRealtime()
        // Comparing the sound string stops playback when the channel sound changes while ringing.
        if (remaining <= 0 || !runCatching { live?.invoke() == true }.getOrDefault(false) || permittedSound()?.toString() != sound) return stop()
        // Ringtones cannot loop before API 28, so restart playback once it ends.
        if (SDK_INT < 28 && !runCatching { current.playing() }.getOrDefault(false)) {
            try { current.play(false) } catch (_: Exception) { stop(); return }
        }
        handler.postDelayed(check, minOf(500L, remaining))
    }

    // Stops only when the id matches the call from the latest successful start.
    @Synchronized fun cancel(id: String) { if (notice == id) stop() }
    @Synchronized fun stop() {
        handler.removeCallbacks(check); runCatching { playback?.stop() }
        playback = null; notice = ""; until = 0L; live = null; sound = ""
    }

    internal interface Playback {
        fun play(loop: Boolean); fun playing(): Boolean; fun stop()
    }

    private class AndroidPlayback(private val ringtone: Ringtone) : Playback {
        override fun play(loop: Boolean) {
            ringtone.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            if (SDK_INT >= 28) ringtone.isLooping = loop
            ringtone.play()
        }
        override fun playing() = ringtone.isPlaying
        override fun stop() = ringtone.stop()
    }
}
