/*
 * Records microphone audio to an AAC file in an MPEG-4 container while showing elapsed time and a
 * text level bar, then navigates to the result address with the file path attached. run asks for
 * the microphone permission through gate before start builds the screen. The record button, cancel
 * button, timed poll, activity stop and view detach all end in the local stop function, which
 * shares the recorder variable with them. A recording is delivered only when stop succeeds, the
 * file is non-empty and a result address exists; otherwise the file is deleted.
 */
package com.cyvalin.zero

import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File

/** RECORD_AUDIO, AAC(.m4a) recording with a visible VU meter. */
class MicCaptureCapability : MedCaptureBase() {
    override fun run(ctx: NativeBridge.Ctx) {
        gate(ctx, "android.permission.RECORD_AUDIO", "Microphone") { start(ctx) }
    }

    @Suppress("DEPRECATION")
    private fun start(ctx: NativeBridge.Ctx) {
        val activity = ctx.activity
        val result = ctx.prop("result")
        // A missing or unparseable value becomes 0, which turns off the automatic time limit in
        // poll.
        val maxSeconds = ctx.prop("seconds").toIntOrNull() ?: 0
        val guide = ctx.prop("guide").ifEmpty { "Tap Record, then stop when you’re done." }
        val col = column(ctx)
        val helpView = label(ctx, guide)
        helpView.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        val timer = label(ctx, "0.0s", 20f)
        val vu = label(ctx, "", 18f)
        val button = button(ctx, "● Record")
        val cancelButton = button(ctx, "Cancel recording")
        cancelButton.visibility = View.GONE
        col.addView(helpView)
        col.addView(timer)
        col.addView(vu)
        col.addView(button)
        col.addView(cancelButton)

        // The name is fixed once per start call, so a retry after a failed or discarded take
        // writes to the same path.
        val file = File(capDir(ctx), "cap_${System.currentTimeMillis()}.m4a")
        val handler = Handler(Looper.getMainLooper())
        var recorder: MediaRecorder? = null
        var startedAt = 0L

        // Clearing recorder before the teardown makes later calls return at once, such as a detach
        // after cancel. A failing stop(), for example one right after start, counts as not
        // delivered.
        fun stop(deliver: Boolean) {
            val r = recorder ?: return
            recorder = null
            handler.removeCallbacksAndMessages(null) // one stop path: cancel every scheduled poll
            val ok = deliver && runCatching { r.stop() }.isSuccess
            runCatching { r.release() }
            val delivered = ok && file.length() > 0
            button.text = "● Record"
            cancelButton.visibility = View.GONE
            vu.text = ""
            if (delivered && result.isNotEmpty()) {
                helpView.text = "Preparing recording…"
                button.isEnabled = false
                val sep = if (result.contains('?')) "&" else "?"
                ctx.nav("$result${sep}value=${enc(file.absolutePath)}")
            } else {
                file.delete() // discarded or empty — never deliver an empty capture
                timer.text = "0.0s"
                helpView.text = if (deliver) "No recording was saved. Try again." else "Recording discarded."
            }
        }

        // Reschedules itself every 100 ms on the main looper and stops once recorder is null. For
        // example, an amplitude of 7500 divided by 1500 draws 5 bars, with at most 24.
        val poll = object : Runnable {
            override fun run() {
                val r = recorder ?: return
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                timer.text = "%.1fs".format(elapsed / 1000f)
                val amp = runCatching { r.maxAmplitude }.getOrDefault(0)
                vu.text = "▮".repeat((amp / 1500).coerceIn(0, 24))
                // With seconds=30, the first poll at or past 30000 ms stops and delivers.
                if (maxSeconds > 0 && elapsed >= maxSeconds * 1000L) stop(true) else handler.postDelayed(this, 100)
            }
        }

        button.setOnClickListener {
            if (recorder == null) {
                val r = runCatching {
                    // From API 31 the constructor takes a Context.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(activity) else MediaRecorder()
                }.getOrElse {
                    helpView.text = "Could not start recording."
                    return@setOnClickListener
                }
                try {
                    r.setAudioSource(MediaRecorder.AudioSource.MIC)
                    r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    r.setAudioSamplingRate(44100)
                    r.setOutputFile(file.absolutePath)
                    r.prepare(); r.start()
                } catch (e: Exception) {
                    // recorder stays null here, so the next tap starts over with a fresh recorder,
                    // and any partial file is removed.
                    runCatching { r.release() }
                    file.delete()
                    helpView.text = "Could not start recording."
                    return@setOnClickListener
                }
                recorder = r
                startedAt = SystemClock.elapsedRealtime()
                button.text = "■ Stop"
                helpView.text = "Recording… Tap Stop when you’re done."
                cancelButton.visibility = View.VISIBLE
                handler.post(poll)
            } else {
                stop(true)
            }
        }
        cancelButton.setOnClickListener { stop(false) }
        // The observer is registered only while the column is attached. If the activity stops or
        // the view detaches, any recording in progress is discarded, not delivered.
        col.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            private val stopObserver = object : DefaultLifecycleObserver {
                override fun onStop(owner: LifecycleOwner) {
                    stop(false)
                }
            }
            override fun onViewAttachedToWindow(v: View) = activity.lifecycle.addObserver(stopObserver)
            override fun onViewDetachedFromWindow(v: View) {
                activity.lifecycle.removeObserver(stopObserver)
                stop(false)
            }
        })
        fill(ctx, col)
    }
}
