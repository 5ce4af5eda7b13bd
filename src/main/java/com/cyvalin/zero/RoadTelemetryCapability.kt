/*
 * Streams live location fixes from a drive to a node and shows speed, distance and upload progress
 * on screen. run hands start to gate together with the fine-location permission. start reads the
 * drive declaration from ctx props, builds the panel, seeds the sequence number and the distance,
 * then registers one listener with the enabled GPS and network providers. Each fix updates the
 * labels and, when no upload is pending, is posted as a form to the result route with the next
 * sequence number. The listener, the stop button and the host detach handler share the stopped and
 * inflight flags, and shutdown removes updates once.
 */
package com.cyvalin.zero

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

class RoadTelemetryCapability : MedCaptureBase() {
    override fun run(ctx: NativeBridge.Ctx) {
        gate(ctx, Manifest.permission.ACCESS_FINE_LOCATION, "Precise location") { start(ctx) }
    }

    private fun start(ctx: NativeBridge.Ctx) {
        val fixRoute = ctx.prop("result")
        val sid = ctx.prop("p1")
        val route = ctx.prop("p2")
        // p3 is the interval in seconds: absent or non-numeric gives 3, "0" becomes 1 and "45"
        // becomes 30, so updates are requested every 1 to 30 seconds.
        val interval = (ctx.prop("p3").toLongOrNull() ?: 3L).coerceIn(1L, 30L)
        // The upload route, session id and proof route must all be present; otherwise only a
        // message is shown and no listener is registered.
        if (fixRoute.isEmpty() || sid.isEmpty() || route.isEmpty()) {
            message(ctx, "Live telemetry is unavailable because this drive declaration is incomplete.")
            return
        }
        val manager = ctx.activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (manager == null) {
            message(ctx, "Location services are unavailable on this device.")
            return
        }

        val panel = column(ctx)
        val status = label(ctx, "Waiting for the first location fix…", 15f)
        val speed = label(ctx, "0 km/h", 30f).apply { setTextColor(Color.parseColor("#087F5B")) }
        val counts = label(ctx, "0 fixes uploaded this screen · 0 m · accuracy unknown", 14f)
        val stop = button(ctx, "Stop and view proof")
        panel.addView(status)
        panel.addView(speed)
        panel.addView(counts)
        panel.addView(stop)
        fill(ctx, panel)

        // p5 = "last_lat,last_lon,distance_m" seeds the previous fix and the
        // distance total. A malformed or absent seed starts from zero instead
        // of failing, like the seq seed in p4.
        var seq = ctx.prop("p4").toIntOrNull()?.coerceIn(0, 7200) ?: 0
        // uploaded counts only fixes the node confirmed on this screen, while seq continues from
        // its seed.
        var uploaded = 0
        var distanceM = 0f
        var previous: Location? = null
        val resume = ctx.prop("p5").split(',')
        // Distance is seeded from the third field even when the coordinates are invalid; for
        // example "x,y,1200.5" starts at 1200.5 m with no previous fix, so the first new fix adds
        // nothing.
        distanceM = resume.getOrNull(2)?.toFloatOrNull()?.coerceAtLeast(0f) ?: 0f
        if (resume.size >= 2) {
            val seedLat = resume[0].toDoubleOrNull()
            val seedLon = resume[1].toDoubleOrNull()
            if (seedLat != null && seedLon != null && seedLat in -90.0..90.0 && seedLon in -180.0..180.0) {
                previous = Location("resume").apply {
                    latitude = seedLat
                    longitude = seedLon
                }
            }
        }
        // stopped is set once by shutdown and silences later fixes and responses; inflight is true
        // while a post awaits its callback.
        val stopped = AtomicBoolean(false)
        val inflight = AtomicBoolean(false)
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (stopped.get()) return
                previous?.let {
                    val delta = it.distanceTo(location)
                    // A step that is not finite or exceeds 10 km is left out of the total, yet
                    // previous still moves to the new fix.
                    if (delta.isFinite() && delta in 0f..10_000f) distanceM += delta
                }
                // A copy is kept so the next step is measured from this fix.
                previous = Location(location)
                // Speed in m/s becomes km/h, so 12.5 m/s gives 45 km/h; a missing or negative
                // speed reads as 0.
                val speedKmh = (location.speed.takeIf { location.hasSpeed() } ?: 0f)
                    .coerceAtLeast(0f) * 3.6f
                val visibleKmh = speedKmh.roundToInt().coerceIn(0, 400)
                // Missing accuracy is sent as 0, and measured accuracy is kept between 0 and 10000
                // m.
                val accuracy = if (location.hasAccuracy()) {
                    location.accuracy.coerceAtLeast(0f).roundToInt().coerceAtMost(10_000)
                } else {
                    0
                }
                val bearing = if (location.hasBearing()) {
                    // mod keeps the result in 0..359, so -10 becomes 350 and 360 becomes 0.
                    location.bearing.roundToInt().mod(360)
                } else {
                    0
                }
                // Any provider other than gps or fused, including null, is reported as network.
                val provider = when (location.provider?.lowercase(Locale.ROOT)) {
                    "gps" -> "gps"
                    "fused" -> "fused"
                    else -> "network"
                }
                speed.text = "$visibleKmh km/h"
                counts.text = "$uploaded fixes uploaded this screen · ${distanceM.roundToInt()} m · accuracy $accuracy m"
                status.text = if (inflight.get()) {
                    "Current fix measured · uploading previous fix…"
                } else {
                    "Current fix measured on this device"
                }
                // Only one upload runs at a time so the node receives fixes in
                // sequence order; fixes measured meanwhile are shown but not sent. Nothing is sent
                // past the 7200 cap.
                if (seq < 7200 && inflight.compareAndSet(false, true)) {
                    // seq grows before posting, so a seed of 5 sends 6 first, and a post the node
                    // does not confirm still uses up its number.
                    seq += 1
                    // The timestamp is sent in whole seconds (12345 ms gives 12), and coordinates
                    // use seven decimals with a US locale so the decimal separator is a dot.
                    ctx.postForm(
                        fixRoute,
                        linkedMapOf(
                            "sid" to sid,
                            "seq" to seq.toString(),
                            "ts" to (location.time / 1_000L).coerceAtLeast(0L).toString(),
                            "lat" to String.format(Locale.US, "%.7f", location.latitude),
                            "lon" to String.format(Locale.US, "%.7f", location.longitude),
                            "accuracy_m" to accuracy.toString(),
                            "speed_kmh" to visibleKmh.toString(),
                            "distance_m" to distanceM.roundToInt().coerceAtLeast(0).toString(),
                            "bearing_deg" to bearing.toString(),
                            "provider" to provider,
                        ),
                    ) { ok, body ->
                        inflight.set(false)
                        if (!stopped.get()) {
                            // Success is found by searching the raw body text, and a duplicate
                            // reply counts as uploaded just like a stored one.
                            if (ok && (body.contains("\"status\":\"stored\"") || body.contains("\"status\":\"duplicate\""))) {
                                counts.text = "${++uploaded} fixes uploaded this screen · ${distanceM.roundToInt()} m · accuracy $accuracy m"
                                status.text = "Fix $seq stored on your node"
                            } else {
                                status.text = "Node did not confirm fix $seq · the next measured fix will try again"
                                counts.text = "$uploaded fixes uploaded this screen · ${distanceM.roundToInt()} m · accuracy $accuracy m"
                            }
                        }
                    }
                }
            }

            // Only the status label changes here; the listener stays registered.
            override fun onProviderDisabled(provider: String) {
                status.text = "Location provider is off · no fix is being claimed"
            }

            override fun onProviderEnabled(provider: String) = Unit

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, statusCode: Int, extras: Bundle?) = Unit
        }

        fun shutdown() {
            // compareAndSet lets shutdown act once, whichever of the stop button or a detach calls
            // it first; an exception from removeUpdates is swallowed.
            if (stopped.compareAndSet(false, true)) runCatching { manager.removeUpdates(listener) }
        }

        stop.setOnClickListener {
            shutdown()
            stop.isEnabled = false
            status.text = "Stopped · opening private proof…"
            // Navigation to the proof route happens only after updates are removed.
            ctx.nav(route)
        }
        // Leaving the window stops updates even when the stop button was never pressed.
        ctx.host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) = shutdown()
        })
        // A seeded seq already at 7200 returns before any provider is requested, leaving the stop
        // button as the only action.
        if (seq >= 7200) {
            status.text = "Evidence limit reached · stop and view this drive's proof"
            counts.text = "0 fixes uploaded this screen · ${distanceM.roundToInt()} m · collection paused"
            return
        }

        // Only providers the platform reports as enabled are requested; a
        // failed check counts as disabled.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { provider -> runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false) }
        if (providers.isEmpty()) {
            status.text = "Location services are off · no fix is being claimed"
            return
        }
        val minimumMs = interval * 1_000L
        // map tries every enabled provider before any checks the results, so one failed
        // registration does not skip the other; the minimum distance between updates is 3 m.
        val started = providers.map { provider ->
            runCatching {
                manager.requestLocationUpdates(
                    provider,
                    minimumMs,
                    3f,
                    listener,
                )
            }.isSuccess
        }.any { it }
        // Shown only when no registration succeeded.
        if (!started) status.text = "Location updates could not start on this device."
    }

}
