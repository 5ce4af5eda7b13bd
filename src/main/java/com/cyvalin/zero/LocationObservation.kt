/*
 * Collects one location observation over a bounded window and delivers it once, as a JSON report,
 * to `done`. `start` checks the lifecycle and permissions, then registers for updates from each
 * enabled network provider and, with fine permission, the GPS provider. When `structured` is set
 * it may also register a GNSS status callback, and it schedules a timeout. `onLocationChanged`
 * keeps the most accurate acceptable fix, and in unstructured mode the first acceptable fix ends
 * the observation. `finish` and `cancel` both go through `close`, whose `closed` flag makes
 * teardown happen once and `done` fire at most once.
 */
package com.cyvalin.zero

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

class LocationObservation(
    private val activity: ComponentActivity,
    private val structured: Boolean,
    private val done: (JSONObject) -> Unit,
) : DefaultLifecycleObserver, LocationListener {
    companion object {
        /**
         * WINDOW_MS is how long `start` waits before the timeout ends the observation. MAX_SIGNALS
         * caps the satellite rows kept per snapshot.
         */
        const val WINDOW_MS = 15_000L
        const val MAX_SIGNALS = 256

        /**
         * Builds the skeleton shared by every report. `finish` later overwrites its placeholder
         * `satellites` entry with the observed GNSS state.
         */
        fun emptyReport(status: String) = JSONObject()
            .put("schema", "zero.location.v1")
            .put("source", "android.location")
            .put("status", status)
            .put("captured_at_ms", System.currentTimeMillis())
            .put("satellites", JSONObject().put("status", "unavailable"))
            .put("evidence", "client_reported")

        /**
         * A fix must fall between `start` and `now` on the monotonic clock, so fixes timestamped
         * before the observation began are dropped. For example, with start=1000 ns, a fix at 900
         * ns is rejected. A missing accuracy is allowed, but a present one must be finite and
         * non-negative.
         */
        internal fun acceptable(loc: Location, start: Long, now: Long) =
            loc.latitude.isFinite() && loc.latitude in -90.0..90.0 &&
            loc.longitude.isFinite() && loc.longitude in -180.0..180.0 &&
            loc.elapsedRealtimeNanos in start..now && loc.time > 0 &&
            (!loc.hasAccuracy() ||
                loc.accuracy.isFinite() && loc.accuracy >= 0)

        /**
         * Lower scores are better. A fix without accuracy scores infinity, so it replaces the kept
         * fix only when that fix also lacks accuracy.
         */
        private fun score(loc: Location) =
            if (loc.hasAccuracy()) loc.accuracy else Float.POSITIVE_INFINITY

        internal fun fixJson(loc: Location, nowNanos: Long): JSONObject {
            val fix = JSONObject()
            fix.put("latitude_deg", loc.latitude)
            fix.put("longitude_deg", loc.longitude)
            fix.put("time_ms", loc.time)
            // Age comes from monotonic nanoseconds. For example, now=5_000_000_000 and
            // fix=3_500_000_000 give 1500 ms, and max clamps a negative difference to 0.
            fix.put("age_ms", max(0L, nowNanos - loc.elapsedRealtimeNanos) / 1_000_000)
            fix.put("provider", loc.provider ?: "unknown")
            fix.put("datum", "WGS84")
            // These two labels are constants written for every fix, not values read from the
            // Location.
            fix.put("horizontal_confidence", "68_percent")
            if (loc.hasAccuracy()) {
                finite(fix, "horizontal_accuracy_m", loc.accuracy.toDouble())
            }
            if (loc.hasAltitude()) {
                finite(fix, "altitude_ellipsoid_m", loc.altitude)
            }
            if (loc.hasVerticalAccuracy()) {
                finite(fix, "vertical_accuracy_m", loc.verticalAccuracyMeters.toDouble())
            }
            // Mean-sea-level altitude accessors exist only from API 34, so both are gated on the
            // SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && loc.hasMslAltitude()) {
                finite(fix, "altitude_msl_m", loc.mslAltitudeMeters)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && loc.hasMslAltitudeAccuracy()) {
                finite(fix, "msl_accuracy_m", loc.mslAltitudeAccuracyMeters.toDouble())
            }
            if (loc.hasSpeed()) {
                finite(fix, "speed_mps", loc.speed.toDouble())
            }
            if (loc.hasBearing()) {
                finite(fix, "bearing_deg", loc.bearing.toDouble())
            }
            // API 31 and later use isMock; older releases fall back to the deprecated
            // isFromMockProvider.
            fix.put(
                "mock",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) loc.isMock else loc.isFromMockProvider,
            )
            return fix
        }

        /**
         * Android's JSONObject.put rejects NaN and infinite doubles, so such values are left out
         * instead of throwing.
         */
        private fun finite(obj: JSONObject, key: String, value: Double) {
            if (value.isFinite()) {
                obj.put(key, value)
            }
        }

        /**
         * Any code not listed, including CONSTELLATION_UNKNOWN, maps to "Unknown".
         */
        internal fun constellation(code: Int) = when (code) {
            GnssStatus.CONSTELLATION_GPS -> "GPS"
            GnssStatus.CONSTELLATION_SBAS -> "SBAS"
            GnssStatus.CONSTELLATION_GLONASS -> "GLONASS"
            GnssStatus.CONSTELLATION_QZSS -> "QZSS"
            GnssStatus.CONSTELLATION_BEIDOU -> "BeiDou"
            GnssStatus.CONSTELLATION_GALILEO -> "Galileo"
            GnssStatus.CONSTELLATION_IRNSS -> "NavIC"
            else -> "Unknown"
        }
    }

    private val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The monotonic start time is used for fix acceptance and durations. The wall-clock start time
     * is only reported.
     */
    private val startedNanos = SystemClock.elapsedRealtimeNanos()
    private val startedAt = System.currentTimeMillis()
    private var closed = false
    private var registeredGnss = false
    private var best: Location? = null
    private var signalRows: JSONArray? = null
    private var signalCount = 0
    private var signalNanos = 0L
    private var signalAt = 0L
    /**
     * Moves from unavailable to timeout once the callback is registered, then to observed on the
     * first snapshot. It becomes permission_denied without fine permission.
     */
    private var gnssState = "unavailable"
    /**
     * The timeout reports ok only if at least one acceptable fix was kept.
     */
    private val timeout = Runnable { finish(if (best == null) "no_fix" else "ok") }
    private val callback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            if (closed) return
            // signalCount keeps the receiver's full count while rows stop at MAX_SIGNALS. For
            // example, 300 satellites give 256 rows with reported_signals 300 and truncated true.
            signalCount = status.satelliteCount
            signalNanos = SystemClock.elapsedRealtimeNanos()
            signalAt = System.currentTimeMillis()
            val rows = JSONArray()
            for (i in 0 until minOf(signalCount, MAX_SIGNALS)) {
                val row = JSONObject()
                row.put("constellation", constellation(status.getConstellationType(i)))
                row.put("svid", status.getSvid(i))
                finite(row, "cn0_dbhz", status.getCn0DbHz(i).toDouble())
                finite(row, "elevation_deg", status.getElevationDegrees(i).toDouble())
                finite(row, "azimuth_deg", status.getAzimuthDegrees(i).toDouble())
                row.put("used_in_fix", status.usedInFix(i))
                row.put("ephemeris", status.hasEphemerisData(i))
                row.put("almanac", status.hasAlmanacData(i))
                if (status.hasCarrierFrequencyHz(i)) {
                    finite(row, "carrier_frequency_hz", status.getCarrierFrequencyHz(i).toDouble())
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && status.hasBasebandCn0DbHz(i)) {
                    finite(row, "baseband_cn0_dbhz", status.getBasebandCn0DbHz(i).toDouble())
                }
                rows.put(row)
            }
            // Each callback replaces the rows wholesale, so the report carries only the latest
            // snapshot.
            signalRows = rows
            gnssState = "observed"
        }
    }

    fun start() {
        // An activity below STARTED ends with cancelled before the observer is added.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            finish("cancelled")
            return
        }
        activity.lifecycle.addObserver(this)
        val fine = granted(Manifest.permission.ACCESS_FINE_LOCATION)
        // Coarse-only permission continues, but the filter below then admits only the network
        // provider.
        if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            gnssState = "permission_denied"
            finish("permission_denied")
            return
        }
        try {
            val providers = manager.getProviders(true).filter {
                it == LocationManager.NETWORK_PROVIDER || fine && it == LocationManager.GPS_PROVIDER
            }
            if (providers.isEmpty()) {
                finish("services_disabled")
                return
            }
            var accepted = false
            if (structured && fine && providers.contains(LocationManager.GPS_PROVIDER)) {
                // A false return or a thrown exception both count as not registered, and `close`
                // later unregisters only on success.
                registeredGnss = runCatching {
                    manager.registerGnssStatusCallback(callback, handler)
                }.getOrDefault(false)
                gnssState = if (registeredGnss) "timeout" else "unavailable"
            } else if (!fine) {
                gnssState = "permission_denied"
            }
            // Each provider is requested separately at 1 s with no minimum distance. A provider
            // that throws is skipped, and one success is enough to continue.
            providers.forEach {
                val ok = runCatching {
                    manager.requestLocationUpdates(
                        it,
                        1_000L,
                        0f,
                        this,
                        Looper.getMainLooper(),
                    )
                }.isSuccess
                if (ok) accepted = true
            }
            // The timeout is posted only after at least one registration succeeded, and `close`
            // removes it.
            if (!accepted) finish("unavailable") else handler.postDelayed(timeout, WINDOW_MS)
        } catch (_: SecurityException) {
            finish("permission_denied")
        } catch (_: Exception) {
            finish("unavailable")
        }
    }

    override fun onLocationChanged(location: Location) {
        if (closed) return
        if (!acceptable(location, startedNanos, SystemClock.elapsedRealtimeNanos())) return
        val current = best
        // The kept fix is a copy made with the copy constructor. Because the comparison uses <=,
        // an equally accurate newer fix replaces the older one.
        if (current == null || score(location) <= score(current)) best = Location(location)
        // In unstructured mode the first acceptable fix ends the observation immediately.
        if (!structured) finish("ok")
    }

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Legacy LocationListener callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    /**
     * Stopping reports cancelled. Destroying only tears down, and after onStop has already closed
     * it does nothing.
     */
    override fun onStop(owner: LifecycleOwner) = finish("cancelled")
    override fun onDestroy(owner: LifecycleOwner) = cancel()

    fun cancel() {
        close()
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns true only on the first call, which lets `finish` build and deliver the report at
     * most once.
     */
    private fun close(): Boolean {
        if (closed) return false
        closed = true
        handler.removeCallbacks(timeout)
        runCatching { manager.removeUpdates(this) }
        if (registeredGnss) runCatching { manager.unregisterGnssStatusCallback(callback) }
        activity.lifecycle.removeObserver(this)
        return true
    }

    private fun finish(status: String) {
        if (!close()) return
        val nanos = SystemClock.elapsedRealtimeNanos()
        val out = emptyReport(status).put("started_at_ms", startedAt)
        out.put("duration_ms", max(0L, nanos - startedNanos) / 1_000_000)
        // A kept fix is attached only for ok, so a cancelled report omits any fix gathered so far.
        if (status == "ok") best?.let { out.put("fix", fixJson(it, nanos)) }
        val sats = JSONObject().put("status", gnssState)
        // Signal details appear only if at least one GNSS snapshot arrived, and their age is
        // measured against the same `nanos` as the duration.
        signalRows?.let {
            sats.put("signals", it)
                .put("reported_signals", signalCount)
                .put("truncated", signalCount > MAX_SIGNALS)
                .put("captured_at_ms", signalAt)
                .put("age_ms", max(0L, nanos - signalNanos) / 1_000_000)
                .put("fix_relation", "receiver_reported_independent_snapshot")
        }
        out.put("satellites", sats)
        done(out)
    }
}
