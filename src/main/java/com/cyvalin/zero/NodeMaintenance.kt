package com.cyvalin.zero

import android.content.Context
import android.os.FileObserver
import android.os.Process
import android.os.SystemClock
import android.webkit.CookieManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.min
import okhttp3.Call
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Background maintenance and direct-delivery loops for the local node.
 *
 * File observers on the zd region, the zdrive revalidation marker and the
 * mailbox-refresh request directory wake a debounced loop that requests
 * /stores/maintenance with the identity cookie. A separate delivery loop,
 * woken by new .packet files in the contact and group outboxes or by a timer,
 * posts /thing/delivery_tick and records a fixed-shape local receipt.
 *
 * [start] is idempotent; [stop] advances the generation, stops the observers,
 * cancels in-flight calls, interrupts the workers and clears queued wake-state.
 */
object NodeMaintenance {
    /**
     * Both loops wait this long before their first request, and a maintenance wake brings its run
     * forward to at most this far ahead.
     */
    private const val DEBOUNCE_MS = 1500L
    /**
     * Delay after each maintenance pass, whether the request succeeded, failed or was skipped.
     */
    private const val INTERVAL_MS = 30_000L
    private const val DELIVERY_RECOVERY_MS = 30_000L

    /**
     * Monitor that guards `changed` and is used for the maintenance thread's timed wait and
     * notifications.
     */
    private val wake = Object()
    /**
     * Short timeouts, so a stalled tick ends within 30 seconds and the loop can record a failure.
     */
    private val deliveryClient = PersonalNodeHttp.client.newBuilder()
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Ten-minute limits let a long maintenance request finish; `stop` cancels it instead of
     * waiting.
     */
    private val maintenanceClient = PersonalNodeHttp.client.newBuilder()
        .readTimeout(10, TimeUnit.MINUTES)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()
    private val deliveryWake = Object()
    @Volatile private var worker: Thread? = null
    @Volatile private var deliveryWorker: Thread? = null
    @Volatile private var observer: FileObserver? = null
    @Volatile private var readObserver: FileObserver? = null
    @Volatile private var mailObserver: FileObserver? = null
    @Volatile private var maintenanceCall: Call? = null
    @Volatile private var deliveryCall: Call? = null
    /**
     * Not thread-safe by itself; it is touched only from `start` (through `startDelivery`) and
     * `stop`, which both hold the object monitor.
     */
    private val deliveryObservers = ArrayList<FileObserver>()
    @Volatile private var deliveryReceipt: JSONObject? = null
    /**
     * Guarded by `wake`; set by observers and `poke`, consumed by the maintenance loop.
     */
    private var changed = false
    /**
     * Guarded by `deliveryWake`; a flag set while a tick is running makes the next loop pass skip
     * its wait.
     */
    private var deliveryChanged = false
    /**
     * Incremented by `start` and `stop`; read only through the synchronized `isCurrent`.
     */
    private var generation = 0L

    @Synchronized
    fun start(context: Context) {
        val app = context.applicationContext
        val running = worker
        // A maintenance worker that is still alive means no `stop` has happened since it started,
        // so only the delivery worker is checked.
        if (running != null && running.isAlive) {
            startDelivery(app, generation)
            return
        }
        // The new epoch is captured by the worker, and any earlier thread that has not yet exited
        // fails its next `isCurrent` check.
        val epoch = generation + 1
        generation = epoch
        // zd local region: wake only on journal or policy writes.
        val zdDir = File(app.filesDir, "zero.9.data/.zd").apply { mkdirs() }
        observer = object : FileObserver(
            zdDir.absolutePath,
            FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or FileObserver.CREATE,
        ) {
            override fun onEvent(event: Int, path: String?) {
                // `path` is the name relative to the watched directory; events for other files, or
                // with a null path, are ignored.
                if (path != "journal.jsonl" && path != "policy.data") return
                synchronized(wake) { changed = true; wake.notifyAll() }
            }
        }.also { it.startWatching() }
        // zdrive data_revalidate marker.
        val zdriveDir = File(app.filesDir, ".zero/state/zdrive").apply { mkdirs() }
        readObserver = object : FileObserver(
            zdriveDir.absolutePath,
            FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or FileObserver.CREATE,
        ) {
            override fun onEvent(event: Int, path: String?) {
                if (path != "data_revalidate") return
                synchronized(wake) { changed = true; wake.notifyAll() }
            }
        }.also { it.startWatching() }
        // Mailbox-refresh requests: any file moved into the directory wakes the loop.
        val emailRequestsDir = File(app.filesDir, ".zero/state/email/mail-refresh/requests")
            .apply { mkdirs() }
        // Only renames into the directory are watched, and there is no name filter, so every such
        // move marks a change.
        mailObserver = object : FileObserver(emailRequestsDir.absolutePath, MOVED_TO) {
            override fun onEvent(event: Int, path: String?) {
                synchronized(wake) { changed = true; wake.notifyAll() }
            }
        }.also { it.startWatching() }

        worker = thread(name = "zero-node-maintenance", isDaemon = true) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            // The first pass runs one debounce after start even if no file event arrives.
            var due = SystemClock.elapsedRealtime() + DEBOUNCE_MS
            while (isCurrent(epoch)) {
                synchronized(wake) {
                    if (changed) {
                        changed = false
                        // `min` keeps an earlier deadline: an event at t sets due to t+1.5s, and a
                        // second event at t+1s leaves it there, so a burst runs 1.5s after its
                        // first event rather than after its last.
                        due = min(due, SystemClock.elapsedRealtime() + DEBOUNCE_MS)
                    }
                    val wait = due - SystemClock.elapsedRealtime()
                    // `wait(0)` would block with no timeout, so an expired deadline skips waiting;
                    // notifications, spurious wakeups and interrupts all just return to the loop.
                    if (wait > 0) {
                        @Suppress("WaitNotInLoop")
                        runCatching { wake.wait(wait) }
                    }
                }
                // `stop` notifies `wake`, so the generation is checked again before any request is
                // made.
                if (!isCurrent(epoch)) break
                // A wake that arrives before the deadline only recalculates `due` and waits again.
                if (SystemClock.elapsedRealtime() >= due) {
                    runCatching {
                        val prefs = app.getSharedPreferences("zero", Context.MODE_PRIVATE)
                        // Signed-out and cookie-less passes return from `runCatching` only, so
                        // `due` is still pushed forward by the interval.
                        if (prefs.getBoolean("signed_out", false)) return@runCatching
                        val origin = "http://127.0.0.1:${Node.port(app)}"
                        val url = "$origin/stores/maintenance"
                        val identity = PersonalNodeHttp.identityCookie(
                            CookieManager.getInstance().getCookie(url)
                        )
                        if (identity.isEmpty()) return@runCatching
                        val request = Request.Builder()
                            .url(url)
                            .header("Cookie", identity)
                            .header("X-Zero-Lane", "background")
                            .build()
                        val call = maintenanceClient.newCall(request)
                        // Checking the generation and publishing the call under the same monitor
                        // as `stop` means a call cannot escape cancellation; `return@thread` ends
                        // this worker.
                        synchronized(this) {
                            if (!isCurrent(epoch)) {
                                call.cancel()
                                return@thread
                            }
                            maintenanceCall = call
                        }
                        try {
                            // A cancelled call makes `execute` throw, and `runCatching` absorbs
                            // the exception.
                            call.execute().use { /* the response body is not read */ }
                        } finally {
                            synchronized(this) {
                                // The identity check keeps a newer call's registration from being
                                // cleared.
                                if (maintenanceCall === call) maintenanceCall = null
                            }
                        }
                    }
                    due = SystemClock.elapsedRealtime() + INTERVAL_MS
                }
            }
        }
        startDelivery(app, epoch)
    }

    /**
     * Called only from `start`, so it runs under the object monitor.
     */
    private fun startDelivery(app: Context, epoch: Long) {
        val running = deliveryWorker
        if (running != null && running.isAlive) return
        // Replace the previous observer set before watching again.
        deliveryObservers.forEach { it.stopWatching() }
        deliveryObservers.clear()
        // Clearing the receipt keeps `deliveryObservation` from reporting a result from an earlier
        // worker.
        deliveryReceipt = null
        // Outbox observers for both audiences; a new .packet file wakes delivery.
        for (audience in listOf("contact", "group")) {
            val outbox = File(app.filesDir, ".zero/state/$audience/outbox").apply { mkdirs() }
            val watch = object : FileObserver(
                outbox.absolutePath,
                FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or FileObserver.CREATE,
            ) {
                override fun onEvent(event: Int, path: String?) {
                    // These observers check the epoch because stale events must not wake a worker
                    // started for a newer generation.
                    if (path != null && path.endsWith(".packet") && isCurrent(epoch)) {
                        wakeDelivery()
                    }
                }
            }
            watch.startWatching()
            deliveryObservers += watch
        }
        deliveryWorker = thread(name = "zero-direct-delivery", isDaemon = true) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            // Replaced after every tick by `deliveryDelay`, which returns 1 second or 30 seconds.
            var nextRecoveryMs = DEBOUNCE_MS
            while (isCurrent(epoch)) {
                synchronized(deliveryWake) {
                    // A flag set during the previous tick runs the next tick at once; either way
                    // the flag is consumed here.
                    if (!deliveryChanged) {
                        @Suppress("WaitNotInLoop")
                        runCatching { deliveryWake.wait(nextRecoveryMs) }
                    }
                    deliveryChanged = false
                }
                if (!isCurrent(epoch)) break
                // Each stage overwrites this, so an exception or a 200 with a null body leaves the
                // last value assigned.
                var failure = "transport_error"
                var statusCode: Int? = null
                var receipt: JSONObject? = null
                try {
                    val origin = "http://127.0.0.1:${Node.port(app)}"
                    val url = "$origin/thing/delivery_tick"
                    val signedOut = app.getSharedPreferences("zero", Context.MODE_PRIVATE)
                        .getBoolean("signed_out", false)
                    if (signedOut) {
                        failure = "signed_out"
                    } else {
                        val raw = CookieManager.getInstance().getCookie(url)
                        // Unlike maintenance, an empty cookie does not skip the tick; the POST is
                        // sent without a Cookie header.
                        val cookie = personalDeliveryCookie(raw)
                        val builder = Request.Builder()
                            .url(url)
                            .post(ByteArray(0).toRequestBody())
                            .header("Accept", "application/json")
                            .header("X-Zero-Lane", "delivery")
                        if (cookie.isNotEmpty()) builder.header("Cookie", cookie)
                        val call = deliveryClient.newCall(builder.build())
                        synchronized(this) {
                            if (!isCurrent(epoch)) {
                                call.cancel()
                                return@thread
                            }
                            deliveryCall = call
                        }
                        try {
                            call.execute().use { response ->
                                statusCode = response.code
                                if (response.code != 200) failure = "http_refused" else {
                                    val body = response.body
                                    if (body != null) {
                                        body.byteStream().use { stream ->
                                            val bytes = ByteArray(8_193)
                                            var pos = 0
                                            while (pos < bytes.size) {
                                                val n = stream.read(bytes, pos, bytes.size - pos)
                                                if (n < 0) break
                                                pos += n
                                            }
                                            if (pos > 8_192) failure = "response_too_large" else {
                                                failure = "unexpected_receipt"
                                                receipt = parseDeliveryReceipt(
                                                    String(bytes, 0, pos, Charsets.UTF_8),
                                                )
                                                // `failure` is cleared only when the body parses
                                                // into an accepted receipt.
                                                if (receipt != null) failure = ""
                                            }
                                        }
                                    }
                                }
                            }
                        } finally {
                            synchronized(this) {
                                if (deliveryCall === call) deliveryCall = null
                            }
                        }
                    }
                } catch (_: Throwable) {
                    // A failed tick yields no receipt; exception details are not retained.
                    receipt = null
                }
                // A tick that finishes after `stop` is discarded without updating
                // `deliveryReceipt`.
                if (!isCurrent(epoch)) break
                // A missing or empty node status is reported as unavailable.
                val nodeStatus = receipt?.optString("status")?.takeIf { it.isNotEmpty() } ?: "unavailable"
                val r = receipt
                // The record is rebuilt with a fixed set of keys. `at` is in epoch seconds, and
                // `http_status`, `attempted` and `pending` are JSON null when there was no
                // response or the key is absent.
                deliveryReceipt = JSONObject()
                    .put("at", System.currentTimeMillis() / 1_000L)
                    .put("status", nodeStatus)
                    .put("http_status", statusCode ?: JSONObject.NULL)
                    .put("failure", failure)
                    .put("attempted", if (r?.has("attempted") == true) r.optInt("attempted") else JSONObject.NULL)
                    .put("pending", if (r?.has("pending") == true) r.optBoolean("pending") else JSONObject.NULL)
                // Failures of the status refresh are ignored so they cannot end the loop.
                runCatching { AndroidRuntimeStatus.refresh(app) }
                nextRecoveryMs = deliveryDelay(r)
            }
        }
    }

    /** Retry quickly while a completed beat still reports pending work; otherwise wait for recovery. */
    internal fun deliveryDelay(receipt: JSONObject?): Long =
        if (receipt != null && receipt.optString("status") == "complete" &&
            receipt.optBoolean("pending") && receipt.optInt("attempted") > 0
        ) 1_000L else DELIVERY_RECOVERY_MS

    /** Parse one complete delivery beat, or one complete supported refusal. */
    internal fun parseDeliveryReceipt(body: String): JSONObject? = try {
        // A body that is not a JSON object throws, and the catch below turns it into null.
        val json = JSONObject(body)
        when (json.optString("status")) {
            "complete" -> {
                // Values are compared by their text form. `3` or `"3"` passes, while `3.0`, `9` or
                // a missing key (printed as `null`) rejects the whole beat.
                val attempted = json.opt("attempted")
                if (json.optString("schema") == "zero.delivery.beat.v1" &&
                    attempted.toString() in (0..8).map(Int::toString) &&
                    json.opt("pending").toString() in listOf("true", "false")
                ) json else null
            }
            "upgrade_required" -> {
                // A refusal is accepted whatever its schema; pending is always dropped and
                // attempted is kept only when it prints as `0`, so the stored record shows null
                // for them otherwise.
                json.remove("pending")
                if (json.opt("attempted").toString() != "0") json.remove("attempted")
                json
            }
            else -> null
        }
    } catch (_: Throwable) { null }

    /** Copy of the last delivery receipt plus the delivery worker state. */
    internal fun deliveryObservation(): JSONObject {
        // The text round trip hands callers a separate object. Before any tick has finished, the
        // result holds only `worker`.
        val receipt = deliveryReceipt ?: JSONObject()
        return JSONObject(receipt.toString())
            .put("worker", if (deliveryWorker?.isAlive == true) "running" else "stopped")
    }

    /** Cookie header value for the delivery request. */
    internal fun personalDeliveryCookie(raw: String?): String =
        PersonalNodeHttp.identityCookie(raw)

    /**
     * Shares the object monitor with `start`, `stop` and call registration, so observers calling
     * it may block briefly while those hold it.
     */
    @Synchronized
    private fun isCurrent(epoch: Long): Boolean = generation == epoch

    /**
     * The flag persists if the worker is busy, so a wake during a tick is not lost.
     */
    private fun wakeDelivery() {
        synchronized(deliveryWake) {
            deliveryChanged = true
            deliveryWake.notifyAll()
        }
    }

    /** Re-evaluate without waiting for the recovery interval. */
    fun poke() {
        // Maintenance still honours the debounce: the deadline becomes at most 1.5 seconds away
        // rather than immediate.
        synchronized(wake) { changed = true; wake.notifyAll() }
        wakeDelivery()
    }

    @Synchronized
    fun stop() {
        // The generation advances first, so any worker that checks after this point exits even
        // before its wait is interrupted.
        generation += 1
        observer?.stopWatching()
        observer = null
        readObserver?.stopWatching()
        readObserver = null
        mailObserver?.stopWatching()
        mailObserver = null
        deliveryObservers.forEach { it.stopWatching() }
        deliveryObservers.clear()
        // Cancelling makes a blocked `execute` throw; the worker then fails its generation check
        // and exits.
        maintenanceCall?.cancel()
        maintenanceCall = null
        deliveryCall?.cancel()
        deliveryCall = null
        worker?.interrupt()
        worker = null
        deliveryWorker?.interrupt()
        deliveryWorker = null
        // Pending wake flags are dropped so a later `start` does not run early on stale events.
        // The notifications end any wait that the interrupt did not already end. `deliveryReceipt`
        // is kept, and `deliveryObservation` reports the worker as stopped.
        synchronized(wake) {
            changed = false
            wake.notifyAll()
        }
        synchronized(deliveryWake) {
            deliveryChanged = false
            deliveryWake.notifyAll()
        }
    }
}
