// A plain stand-in for the microphone behind android.media.MediaRecorder, which Robolectric's
// recorder lacks (it records nothing): a Robolectric shadow (listed in robolectric.properties)
// over Robolectric's own. The microphone hears the sound file (WAV, AIFF or AU) named by the
// Java system property `zero.mic.audio`; without it the device has no microphone.
package com.cyvalin.zero.standin

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * While recording, the microphone hears the sound from its start, as far as the device clock
 * has run since [start]; what it heard is written to the output file on [stop] as WAV (16-bit
 * PCM: there is no AAC encoder here, whatever format the app asked for).
 */
@Implements(MediaRecorder::class)
class MicStandIn : ShadowMediaRecorder() {
    private lateinit var format: AudioFormat
    private var pcm = ByteArray(0)
    private var startedAt = 0L
    private var polled = 0

    @Implementation
    override fun start() {
        val sound = System.getProperty(SETTING)?.let(::File) ?: throw RuntimeException("start failed.")
        AudioSystem.getAudioInputStream(sound).use { source ->
            val f = source.format
            format = AudioFormat(f.sampleRate, 16, f.channels, true, false)
            pcm = AudioSystem.getAudioInputStream(format, source).use { it.readBytes() }
        }
        super.start()
        startedAt = SystemClock.elapsedRealtime()
        polled = 0
    }

    /** Sample frames heard so far. */
    private fun heard(): Int =
        min(pcm.size / format.frameSize, ((SystemClock.elapsedRealtime() - startedAt) * format.sampleRate / 1000).toInt())

    /** The largest absolute sample heard since the last call. */
    @Implementation
    fun getMaxAmplitude(): Int {
        val to = heard() * format.frameSize
        var most = 0
        for (i in polled * format.frameSize until to step 2) {
            most = max(most, abs((pcm[i].toInt() and 255) or (pcm[i + 1].toInt() shl 8)))
        }
        polled = to / format.frameSize
        return most
    }

    /** Nothing heard yet fails, as a recorder stopped before any audio does. */
    @Implementation
    override fun stop() {
        val frames = heard()
        super.stop()
        if (frames == 0) throw RuntimeException("stop failed.")
        val heard = AudioInputStream(ByteArrayInputStream(pcm, 0, frames * format.frameSize), format, frames.toLong())
        AudioSystem.write(heard, AudioFileFormat.Type.WAVE, File(outputPath))
    }

    companion object {
        const val SETTING = "zero.mic.audio"
    }
}
