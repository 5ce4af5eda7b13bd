/*
 * Keeps Wi-Fi and audio output active while a live counter stored in a file is positive. tick
 * reads that integer. A positive value makes hold create a non-reference-counted low-latency Wi-Fi
 * lock and a looping silent voice-communication track, each only if not already held. Any other
 * value makes release drop both and posts CallAudioRoute.settleIdle to the main looper. hold and
 * release are synchronized on the object, so the two nullable fields change on one thread at a
 * time.
 */
package com.cyvalin.zero

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.system.Os
import java.io.File

/** Holds a Wi-Fi lock and a silent looping audio track while a live call is active. */
object LiveCallKeeper {
    private var track: AudioTrack? = null
    private var wifiLock: WifiManager.WifiLock? = null

    /**
     * Uses TMPDIR when it is set and not blank, otherwise the app cache directory.
     */
    internal fun mediaFile(ctx: Context, name: String) = File(
        Os.getenv("TMPDIR")?.takeIf { it.isNotBlank() } ?: ctx.cacheDir.absolutePath,
        name,
    )

    fun tick(ctx: Context) {
        // A missing file, a read failure or non-numeric text all yield 0, which takes the release
        // path.
        val count = runCatching {
            mediaFile(ctx, "zero-media-live").takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull()
        }.getOrNull() ?: 0
        if (count > 0) hold(ctx)
        else {
            release()
            Handler(Looper.getMainLooper()).post { CallAudioRoute.settleIdle(ctx) }
        }
    }

    @Synchronized
    private fun hold(ctx: Context) {
        if (wifiLock == null) {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // API 29 and later use the low-latency mode; older releases use the deprecated
            // high-performance mode.
            val type = if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            wifiLock = runCatching {
                wm.createWifiLock(type, "zero:live-call").apply {
                    // With reference counting off, the single release call in release() frees the
                    // lock however often acquire ran; if creation fails the field stays null and
                    // the next positive tick retries.
                    setReferenceCounted(false)
                    acquire()
                }
            }.getOrNull()
        }
        if (track == null) {
            // At 16 kHz mono 16-bit, 8,000 zero samples fill the 16,000-byte static buffer and
            // last half a second; loop count -1 repeats them without end.
            track = runCatching {
                AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(16_000)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(16_000)
                    .build().apply { write(ShortArray(8_000), 0, 8_000); setLoopPoints(0, 8_000, -1); play() }
            }.getOrNull()
        }
    }

    @Synchronized
    fun release() {
        // Each step is wrapped on its own, so a failing stop still lets the track release and the
        // Wi-Fi lock release run.
        runCatching { track?.stop() }
        runCatching { track?.release() }
        track = null
        runCatching { if (wifiLock?.isHeld == true) wifiLock?.release() }
        wifiLock = null
    }
}
