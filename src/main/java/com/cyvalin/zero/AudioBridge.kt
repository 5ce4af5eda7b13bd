/*
 * Runs the audio for one call. start() enters the call audio route, registers this bridge with
 * SharedMicCapture under audioIn, and builds an AudioTrack fed by a daemon thread. That thread
 * pulls 10 ms downlink frames for audioOut through pull and plays them. stop() undoes these steps
 * in reverse order. The volatile running flag is shared between the caller's thread and the
 * playback thread, and clearing it ends the playback loop. observation() reports counters and
 * routing for diagnostics, and the companion holds little-endian int16 PCM helpers.
 */
package com.cyvalin.zero

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.abs
import kotlin.math.sqrt
import org.json.JSONObject

// Call audio bridge: the microphone goes through the shared SharedMicCapture, the downlink is pulled
// frame by frame from the mesh and played through an AudioTrack.
internal class AudioBridge(
    private val ctx: Context,
    private val audioIn: Int,
    private val audioOut: Int,
    private val pull: (Int, ShortArray) -> Int = { cid, out -> Mesh.audioPull(cid, out) },
) {
    // startPlayback sets these, and stop clears them. The thread is never joined.
    private var track: AudioTrack? = null
    private var playThread: Thread? = null
    // Makes start and stop run only once each, and is the loop condition of pumpDownlink. It is
    // volatile so the playback thread sees stop().
    @Volatile private var running = false
    @Volatile private var speakerOn = false
    // Written only by the playback thread, and counts only full pulls, never the silence frames.
    @Volatile private var receivedFrames = 0L
    @Volatile private var lastPlaybackAt = 0L
    @Volatile private var playbackPeak = 0

    // Each track read is wrapped in runCatching, so a missing or released track yields null
    // instead of throwing. org.json's put with a null value drops the key.
    internal fun observation(): JSONObject {
        val capture = SharedMicCapture.observation()
        val am = runCatching { ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager }.getOrNull()
        return JSONObject()
            .put("microphone", capture)
            .put("received_frames", receivedFrames)
            .put("last_playback_at_ms", lastPlaybackAt)
            .put("peak", playbackPeak)
            .put("speaker", speakerOn)
            .put("playback_samples", runCatching { track?.playbackHeadPosition?.toLong()?.and(0xffffffffL) }.getOrNull())
            .put("underruns", runCatching { track?.underrunCount }.getOrNull())
            .put("buffer_ms", runCatching { track?.bufferSizeInFrames?.times(1000L)?.div(SAMPLE_RATE) }.getOrNull())
            .put("output_device_type", runCatching { track?.routedDevice?.type }.getOrNull())
            .put("output_device_name", runCatching { track?.routedDevice?.productName?.toString() }.getOrNull())
            .put("output_route", runCatching { track?.routedDevice?.let(CallAudioRoute::outputLabel) }.getOrNull())
            .put("preferred_output_device_type", runCatching { track?.preferredDevice?.type }.getOrNull())
            .put("telecom_route", ZeroTelecom.lastAudioRoute)
            .put("telecom_wanted_route", ZeroTelecom.wantedRoute)
            .put("telecom_route_error", ZeroTelecom.lastRouteError)
            .put("voice_volume", runCatching { am?.getStreamVolume(AudioManager.STREAM_VOICE_CALL) }.getOrNull())
            .put("playback_volume", runCatching { am?.getStreamVolume(if (isTelevision(ctx)) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL) }.getOrNull())
    }

    // A call made while already running is ignored, including its speaker argument. The audio
    // route is entered before capture and playback begin.
    fun start(speaker: Boolean) {
        if (running) return
        running = true
        speakerOn = speaker
        CallAudioRoute.enter(ctx, speaker)
        // Registers with the shared capture instead of opening a microphone of its own.
        SharedMicCapture.register(this, audioIn)
        startPlayback()
    }

    // Makes sure the shared microphone capture is running while this bridge is active.
    fun startCapture() {
        if (!running) return
        SharedMicCapture.ensureCapture(ctx)
    }

    // Stores the choice even when idle, so observation reflects it, but the next start()
    // overwrites it with its own argument.
    fun setSpeaker(on: Boolean) {
        speakerOn = on
        if (running) CallAudioRoute.setSpeaker(ctx, on)
    }

    // Clearing running first makes the playback loop stop at its next check. Capture is released
    // before the track is detached, stopped and released, and the route is left last.
    fun stop() {
        if (!running) return
        running = false
        SharedMicCapture.release(this)
        track?.let { CallAudioRoute.detach(it) }
        runCatching { track?.stop() }
        runCatching { track?.release() }
        track = null
        playThread = null
        CallAudioRoute.leave(ctx)
    }

    private fun startPlayback() {
        // The result is in bytes. The requested buffer is the larger of this and 480 × 24 = 11520
        // bytes, which is 5760 mono samples, or 120 ms.
        val min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // Without an AudioTrack the bridge keeps running, just without output.
        val t = try {
            AudioTrack.Builder()
                // TVs play call audio as media.
                .setAudioAttributes(AudioAttributes.Builder().setUsage(if (isTelevision(ctx)) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(min, FRAME_SAMPLES * 24))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (_: Throwable) { null } ?: return
        CallAudioRoute.attach(ctx, t)
        track = t
        playThread = Thread({
            // min is in bytes, so min / 2 is mono samples. The floor of 1920 samples is 40 ms.
            pumpDownlink(t, maxOf(min / 2, FRAME_SAMPLES * 4))
        }, "zero-aud-down").apply { isDaemon = true; start() }
    }

    private fun pumpDownlink(tk: AudioTrack, startFrames: Int) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        val pcm = ShortArray(FRAME_SAMPLES)
        val frame = ByteArray(FRAME_BYTES)
        // Starts small for low latency, never above what the track can hold, and grows on
        // underruns.
        var bufferFrames = minOf(startFrames, tk.bufferCapacityInFrames)
        runCatching { tk.setBufferSizeInFrames(bufferFrames) }
        var lastUnderrun = tk.underrunCount
        // If play fails, the thread ends and the call runs without output while running stays
        // true.
        try { tk.play() } catch (_: Throwable) { return }
        while (running) {
            // A short pull plays a frame of silence.
            if (pull(audioOut, pcm) == FRAME_SAMPLES) {
                receivedFrames++
                lastPlaybackAt = System.currentTimeMillis()
                // The peak is measured on every tenth full frame, about every 100 ms of received
                // audio. The frame is encoded to bytes so peak() can be reused.
                if (receivedFrames % 10L == 0L) {
                    encodePcm(pcm, frame)
                    playbackPeak = peak(frame, FRAME_BYTES)
                }
            } else pcm.fill(0)
            // Android write(short[]) reports PCM samples, not bytes; the buffer is mono int16.
            var offset = 0
            while (running && offset < pcm.size) {
                val written = try { tk.write(pcm, offset, pcm.size - offset, AudioTrack.WRITE_BLOCKING) } catch (_: Throwable) { -1 }
                // A failed or zero write ends the thread, so playback stays silent for the rest of
                // the call.
                if (written <= 0) return
                offset += written
            }
            // Grow the buffer by one frame after each new underrun.
            val underruns = tk.underrunCount
            if (underruns > lastUnderrun) {
                // For example, 1920 frames become 2400 after the first underrun, capped at the
                // track's capacity.
                bufferFrames = minOf(bufferFrames + FRAME_SAMPLES, tk.bufferCapacityInFrames)
                runCatching { tk.setBufferSizeInFrames(bufferFrames) }
                lastUnderrun = underruns
            }
        }
    }

    companion object {
        const val SAMPLE_RATE = 48000
        /**
         * 480 samples make 10 ms at 48 kHz. FRAME_BYTES is 960.
         */
        const val FRAME_SAMPLES = SAMPLE_RATE / 100
        const val FRAME_BYTES = FRAME_SAMPLES * 2

        internal fun isTelevision(ctx: Context) = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

        /**
         * Reads little-endian int16 pairs and restores the sign through toShort. A trailing odd
         * byte is skipped. abs is taken as Int, so -32768 yields 32768.
         */
        internal fun peak(bytes: ByteArray, length: Int): Int {
            var peak = 0
            var i = 0
            while (i < length - 1) {
                peak = maxOf(peak, abs(((bytes[i].toInt() and 0xff) or (bytes[i + 1].toInt() shl 8)).toShort().toInt()))
                i += 2
            }
            return peak
        }

        /**
         * Writes low byte then high byte, so bytes must hold at least twice pcm.size.
         */
        internal fun encodePcm(pcm: ShortArray, bytes: ByteArray) {
            for (i in pcm.indices) {
                val s = pcm[i].toInt()
                bytes[i * 2] = s.toByte()
                bytes[i * 2 + 1] = (s shr 8).toByte()
            }
        }

        /**
         * Decodes min(length / 2, pcm.size) samples and returns that count. For example, 961 bytes
         * into a 480-sample array decode 480 samples and drop the odd byte.
         */
        internal fun decodePcm(bytes: ByteArray, length: Int, pcm: ShortArray): Int {
            val samples = minOf(length / 2, pcm.size)
            for (i in 0 until samples) {
                val lo = bytes[i * 2].toInt() and 0xff
                pcm[i] = ((bytes[i * 2 + 1].toInt() shl 8) or lo).toShort()
            }
            return samples
        }

        /**
         * ac_rms is the standard deviation around the mean, so a DC offset does not count. For
         * example, [100, -100] gives mean 0 and ac_rms 100. An empty array gives mean 0, and its
         * null min and max leave those keys out.
         */
        internal fun signal(pcm: ShortArray): JSONObject {
            val mean = pcm.sumOf { it.toLong() }.toDouble() / pcm.size.coerceAtLeast(1)
            val variance = pcm.sumOf { val v = it - mean; v * v } / pcm.size.coerceAtLeast(1)
            return JSONObject()
                .put("mean", mean.toInt())
                .put("ac_rms", sqrt(variance).toInt())
                .put("min", pcm.minOrNull()?.toInt())
                .put("max", pcm.maxOrNull()?.toInt())
        }
    }
}
