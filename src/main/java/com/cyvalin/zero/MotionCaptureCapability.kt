/*
 * Builds a capture screen in the host and, on Start, records accelerometer magnitudes during a
 * one-second countdown, then navigates to the result route with the readings. The sample list,
 * listener and main-thread handler are shared by the click handler, the countdown runnable and the
 * detach listener. Registering happens on click, unregistering on the last tick or on detach.
 */
package com.cyvalin.zero

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.Locale
import kotlin.math.sqrt

/** Captures accelerometer magnitude samples for duration seconds, join comma, then nav result?value. */
class MotionCaptureCapability : MedCaptureBase() {

    override fun run(ctx: NativeBridge.Ctx) {
        val result = ctx.prop("result")
        // A missing or non-numeric seconds prop falls back to 12.
        val duration = ctx.prop("seconds").toIntOrNull() ?: 12
        val instruction = ctx.prop("guide")
        val sm = ctx.activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val accel = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Without a sensor manager or accelerometer only a message is shown, and no capture UI is
        // built.
        if (sm == null || accel == null) { message(ctx, "No motion sensor on this device."); return }

        val col = column(ctx)
        val tv = label(ctx, instruction.ifEmpty { "Hold the phone as instructed, then start." })
        val counter = label(ctx, "", 20f)
        val start = button(ctx, "Start")
        col.addView(tv); col.addView(counter); col.addView(start)
        fill(ctx, col)

        val samples = ArrayList<String>()
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // Readings (0, 0, 9.81) give 9.810; Locale.US keeps the decimal point a dot so
                // commas only separate samples.
                val mag = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])
                samples.add("%.3f".format(Locale.US, mag))
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
        val handler = Handler(Looper.getMainLooper())
        start.setOnClickListener {
            // Clearing first keeps an earlier run's readings out of a new capture.
            start.isEnabled = false; samples.clear()
            sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_UI)
            var remaining = duration
            handler.post(object : Runnable {
                override fun run() {
                    // With duration 3 the ticks show 3s, 2s, 1s, and the fourth run stops; a
                    // duration of 0 or less stops on the first run.
                    if (remaining > 0) {
                        counter.text = "Capturing… ${remaining}s"; remaining -= 1
                        handler.postDelayed(this, 1000)
                    } else {
                        sm.unregisterListener(listener)
                        val value = samples.joinToString(",")
                        if (result.isNotEmpty()) ctx.nav("$result?value=${enc(value)}")
                    }
                }
            })
        }
        // Leaving the screen ends a capture still counting down: no more readings, ticks or
        // navigation from a screen that is gone.
        col.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                sm.unregisterListener(listener)
                // Passing null drops every pending tick this handler holds.
                handler.removeCallbacksAndMessages(null)
                start.isEnabled = true
            }
        })
    }
}
