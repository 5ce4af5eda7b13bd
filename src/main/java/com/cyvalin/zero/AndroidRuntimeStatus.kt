/*
 * Builds a JSON status snapshot of this app's Android environment and writes it to runtime.json
 * under the app's files directory. Each refresh call, made directly or through setWatcher, gathers
 * permission, battery, version, accessibility and capability details and overwrites the file.
 * Network and storage figures come from networkUsage, which returns cached values at once and may
 * start a daemon thread to recompute them. A refresh therefore reports what the previous worker
 * stored, and the very first refresh shows empty windows and unavailable storage. Volatile fields
 * and an AtomicBoolean carry state between callers and the worker.
 */
package com.cyvalin.zero

import android.app.NotificationManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.app.usage.StorageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.storage.StorageManager
import java.io.File
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// Live support profile for observable Android subsystem state.
object AndroidRuntimeStatus {
    /**
     * The flag is stored before refresh so the snapshot written by this call already shows the new
     * notice_watcher state.
     */
    fun setWatcher(ctx: Context, running: Boolean) {
        watcherRunning = running
        refresh(ctx)
    }

    // Sorted, de-duplicated capability tokens advertised by this node.
    internal fun capabilities(): List<String> = (
        ControlPoller.CAPS + NativeOneShot.KEYS +
        "sms.retrieve" +
        listOf("meet.workspace", "call.self_preview", "call.meet_guest")
    ).distinct().sorted()

    /**
     * Every call rebuilds the whole object and replaces the file, so nothing from an earlier
     * snapshot is kept.
     */
    fun refresh(ctx: Context) {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older platforms
        // report "not_required" without checking.
        val postNotifications = if (Build.VERSION.SDK_INT < 33) "not_required" else if (ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) "granted" else "denied"
        // If the service lookup or the call throws, this reports "no" instead of failing the
        // refresh.
        val notificationsEnabled = runCatching {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.areNotificationsEnabled()
        }.getOrDefault(false)
        // Unlike the neighbouring checks, this lookup is not wrapped in runCatching, so an
        // exception here propagates to the caller.
        val battery = if ((ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)) "unrestricted" else "restricted"
        // When the lookup fails, the snapshot falls back to version "unknown" and version code 0.
        val info = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0) }.getOrNull()
        val appVersion = info?.versionName ?: "unknown"
        // longVersionCode exists from API 28; older platforms widen the int versionCode.
        val versionCode = if (Build.VERSION.SDK_INT >= 28) info?.longVersionCode else @Suppress("DEPRECATION") info?.versionCode?.toLong()
        val obs = JSONObject()
            .put("network_usage", networkUsage(ctx))
            .put("storage_usage", usageStorage)
            .put("platform", "android-${Build.VERSION.SDK_INT}")
            .put("app_version", appVersion)
            .put("app_version_code", versionCode ?: 0L)
            .put("notification_permission", postNotifications)
            .put("notifications_enabled", if (notificationsEnabled) "yes" else "no")
            .put("notice_watcher", if (watcherRunning) "running" else "stopped")
            .put("control_poller", if (ControlPoller.isRunning()) "running" else "stopped")
            .put("direct_delivery", NodeMaintenance.deliveryObservation())
            .put("tv_update_existing", "1")
            .put("tv_recovery_bootstrap", "1")
            .put("tv_update_cache_retry", "1")
            .put("tv_manage_storage", "1")
            .put("home_shortcuts", HomeMirror.inventory(ctx))
            // Whether the accessibility service is declared in the manifest,
            // separately from whether it is currently connected.
            .put("accessibility_service",
                if (runCatching {
                    ctx.packageManager.getServiceInfo(
                        ComponentName(ctx, ZeroA11yService::class.java), 0)
                }.isSuccess) "installed" else "missing")
            .put("accessibility_enabled",
                if (ZeroA11yService.instance != null) "yes" else "no")
            .put("battery_optimization", battery)
            .put("sms_send", SmsCapability.permission(ctx))
            .put("print_sheet", "1")
            .put("print_export", "1")
            .put("print_items", "1")
            .put("notification_renderer", "zero.notify.v1")
            .put("incoming_call_alerts", NoticeWatcher.callAlertObservation(ctx))
            .put("deep_link", "notice-extra:cold+warm")
            .put("scene_src", "1")
            .put("caps", JSONArray(capabilities()))
            .put("checked_at", System.currentTimeMillis() / 1000L)
        // The directory is created if absent, and any failure while creating it or writing the
        // file is swallowed, leaving the previous file in place.
        runCatching {
            val dir = File(ctx.filesDir, "zero.9.data").resolve(".device"); dir.mkdirs()
            File(dir, "runtime.json").writeText(obs.toString())
        }
    }
    /**
     * Written by setWatcher and read by refresh, which may run on different threads.
     */
    @Volatile private var watcherRunning = false

    // Per-window network traffic may be unavailable; that is reported as a
    // status on the sample rather than as an error.
    private fun networkUsage(ctx: Context): JSONObject {
        // The worker captures this value, so every window ends at the moment of this call, and the
        // freshness gate is measured from it.
        val now = System.currentTimeMillis()
        val uid = Process.myUid()
        // Under Robolectric the worker never starts, so the result keeps the initial empty windows
        // and unavailable storage.
        val robolectric = Build.FINGERPRINT == "robolectric"
        // The NetworkStats query runs on a daemon worker and at most once per
        // five minutes after a success; callers see the last completed observation.
        if (!robolectric && (usageHistoryAt == 0L || now - usageHistoryAt >= 300_000) &&
            usageHistoryBusy.compareAndSet(false, true)
        ) thread(name = "zero-usage", isDaemon = true) { try {
            // Rows are collected locally and published in a single assignment, so readers never
            // see a half-filled array.
            val windows = JSONArray()
            // "Today" starts at local midnight.
            val todayStart = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            val interfaces = listOf(
                "Mobile" to ConnectivityManager.TYPE_MOBILE,
                "Wi-Fi" to ConnectivityManager.TYPE_WIFI,
            )
            // The L suffix keeps the arithmetic in Long: 30 × 86,400,000 = 2,592,000,000 ms, which
            // is above Int's maximum of 2,147,483,647.
            val spans = listOf(
                "Today" to todayStart,
                "7 days" to now - 7L * 86_400_000,
                "30 days" to now - 30L * 86_400_000,
            )
            // Two interfaces times three spans gives six rows, each ending with status "measured"
            // or "unavailable".
            interfaces.forEach { (name, type) ->
                spans.forEach { (period, from) ->
                    val row = JSONObject().put("network", name).put("period", period)
                        .put("from", from / 1000).put("to", now / 1000)
                    // A rejected query is recorded as an unavailable sample so one
                    // unsupported interface cannot hide the other totals.
                    val stats = try {
                        val nsm = ctx.getSystemService(
                            Context.NETWORK_STATS_SERVICE)
                            as NetworkStatsManager
                        // The query is limited to this app's own uid.
                        nsm.queryDetailsForUid(type, null, from, now, uid)
                    } catch (_: Exception) {
                        null
                    }
                    if (stats == null) {
                        windows.put(row.put("status", "unavailable"))
                    } else try {
                        val bucket = NetworkStats.Bucket()
                        var rx = 0L; var tx = 0L
                        try {
                            // All buckets in the window are summed. The finally block closes the
                            // stats even if iteration throws.
                            while (stats.hasNextBucket() && stats.getNextBucket(bucket)) {
                                rx += bucket.rxBytes; tx += bucket.txBytes
                            }
                        } finally {
                            stats.close()
                        }
                        windows.put(row.put("status", "measured")
                            .put("rx_bytes", rx).put("tx_bytes", tx))
                    } catch (_: Exception) {
                        // On this path the row has no byte fields, because rx_bytes and tx_bytes
                        // are only added after the loop completes.
                        windows.put(row.put("status", "unavailable"))
                    }
                }
            }
            // Published even when some rows are unavailable.
            usageHistory = windows

            // Storage accounting for this app's uid: app, data and cache bytes.
            usageStorage = try {
                // getUuidForPath picks the storage volume that holds the app's files directory.
                val storage = ctx.getSystemService(Context.STORAGE_SERVICE)
                    as StorageManager
                val stats = (ctx.getSystemService(Context.STORAGE_STATS_SERVICE)
                    as StorageStatsManager).queryStatsForUid(
                    storage.getUuidForPath(ctx.filesDir), uid
                )
                JSONObject().put("status", "measured").put("checked_at", now / 1000)
                    .put("app_bytes", stats.appBytes).put("data_bytes", stats.dataBytes)
                    .put("cache_bytes", stats.cacheBytes)
            } catch (_: Exception) {
                JSONObject().put("status", "unavailable")
            }
            // Set only after both history and storage have been stored. The five-minute gate
            // counts from the call's start time, not from when the worker finished.
            usageHistoryAt = now
        } finally { usageHistoryBusy.set(false) } }
        // Boot-time counters are read fresh on every call, while the windows are the cached worker
        // result. history_checked_at stays 0 until the first worker completes.
        return JSONObject().put("checked_at", now / 1000)
            .put("history_checked_at", usageHistoryAt / 1000)
            .put("boot_rx_bytes", TrafficStats.getUidRxBytes(uid))
            .put("boot_tx_bytes", TrafficStats.getUidTxBytes(uid))
            .put("windows", usageHistory)
    }
    // Last completed usage queries.
    @Volatile private var usageHistory = JSONArray()
    /**
     * 0 means no worker has finished yet, which lets the next call start one regardless of elapsed
     * time.
     */
    @Volatile private var usageHistoryAt = 0L
    // Tracks the queued/running daemon worker; usageHistoryAt only marks
    // success freshness.
    private val usageHistoryBusy = AtomicBoolean(false)
    /**
     * Stays "unavailable" until a worker stores a measurement or its own failure result.
     */
    @Volatile private var usageStorage = JSONObject().put("status", "unavailable")

}
