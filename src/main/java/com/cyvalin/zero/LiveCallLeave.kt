/*
 * Closes live calls on the personal node through PersonalNodeHttp and sweeps calls left open
 * before this process started. A call counts as live when its directory under filesDir holds a
 * non-blank "live" file. close sends the pending route and a close-all request on a daemon thread,
 * optionally waiting for it. closeLeftBehind marks itself swept once the node confirms, and
 * retryLeftBehind re-runs it on a thread no sooner than 30 seconds after the last attempt.
 * maintain limits reconcile requests to one per 30 seconds, and atomic flags allow at most one
 * retry thread and one maintenance thread.
 */
package com.cyvalin.zero

import android.content.Context
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Closes live calls on the personal node and recovers calls left open by an earlier process. */
object LiveCallLeave {
    /**
     * Route of the current call's close request; close reads it and clears it.
     */
    @Volatile var path: String = ""
    private val leftBehindRetrying = AtomicBoolean(false)
    private val maintenanceRunning = AtomicBoolean(false)
    @Volatile private var leftBehindStarted = false
    @Volatile private var leftBehindSwept = false
    @Volatile private var leftBehindRetryAt = 0L
    @Volatile private var maintenanceAfter = 0L
    /**
     * Cutoff in epoch seconds, computed on the first sweep and reused on retries, so every retry
     * targets the same calls.
     */
    private var leftBehindBefore: Long? = null

    fun anyLive(ctx: Context): Boolean = runCatching {
        File(ctx.applicationContext.filesDir, "zero.9.data/.calls").listFiles()?.any {
            File(it, "live").let { f -> f.isFile && f.readText().isNotBlank() }
        } ?: false
    }.getOrDefault(false)

    fun close(ctx: Context, waitMs: Long) {
        val app = ctx.applicationContext
        val active = path; path = ""
        val cmds = buildList {
            if (active.isNotEmpty()) add(active)
            if (anyLive(app)) add("/call/close_all")
        }
        // Telecom calls are ended before any HTTP request, even when there is nothing to send.
        runCatching { ZeroTelecom.endAll() }
        if (cmds.isEmpty()) return
        val done = Thread({ cmds.forEach { command -> get(app, command) } }, "zero-call-close").apply { isDaemon = true; start() }
        // The join is bounded by waitMs; the daemon thread keeps sending after the wait ends.
        if (waitMs > 0) runCatching { done.join(waitMs) }
    }

    @Synchronized
    fun closeLeftBehind(ctx: Context) {
        if (leftBehindSwept) return
        leftBehindStarted = true
        leftBehindRetryAt = SystemClock.elapsedRealtime() + 30_000
        val app = ctx.applicationContext
        if (!anyLive(app)) {
            leftBehindSwept = true
            return
        }
        // Process start in wall-clock seconds: if now is 5,000,000 ms and the process age is 2,000
        // ms, before becomes 4,998.
        val bootAge = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
        val before = leftBehindBefore ?: ((System.currentTimeMillis() - bootAge) / 1000).also {
            leftBehindBefore = it
        }
        val count = get(app, "/call/close_all?before=$before")?.trim()
            ?.takeIf { it.matches(Regex("0|[1-9][0-9]{0,2}")) }?.toIntOrNull()
        // Only a reply of one to three digits with no leading zero that falls within 0..256 marks
        // the sweep done; a null or any other reply leaves it open for retryLeftBehind.
        if (count != null && count in 0..256) leftBehindSwept = true
    }

    internal fun retryLeftBehind(ctx: Context) {
        if (!leftBehindStarted || leftBehindSwept || SystemClock.elapsedRealtime() < leftBehindRetryAt) return
        // The flag is cleared in finally, or right away if the thread cannot be started.
        if (!leftBehindRetrying.compareAndSet(false, true)) return
        runCatching {
            Thread({ try { runCatching { closeLeftBehind(ctx.applicationContext) } } finally { leftBehindRetrying.set(false) } }, "zero-call-recover").apply {
                isDaemon = true; start()
            }
        }.onFailure { leftBehindRetrying.set(false) }
    }

    /** Asks the personal node to reconcile calls that have ended. */
    internal fun reconcileEnded(ctx: Context) { get(ctx.applicationContext, "/call/reconcile?format=json", "POST") }

    internal fun maintain(ctx: Context) {
        val now = SystemClock.elapsedRealtime()
        if (now < maintenanceAfter) return
        if (!maintenanceRunning.compareAndSet(false, true)) return
        // Checked again after winning the flag, because another thread may have just run and moved
        // maintenanceAfter.
        if (now < maintenanceAfter) { maintenanceRunning.set(false); return }
        maintenanceAfter = now + 30_000
        runCatching {
            Thread({ try { if (anyLive(ctx.applicationContext)) reconcileEnded(ctx.applicationContext) } finally { maintenanceRunning.set(false) } }, "zero-call-maintain").apply {
                isDaemon = true; start()
            }
        }.onFailure { maintenanceRunning.set(false) }
    }

    /**
     * Adds a leading slash when missing, so "call/x" becomes "/call/x".
     */
    private fun get(ctx: Context, route: String, method: String = "GET"): String? =
        PersonalNodeHttp.call(ctx, route.let { if (it.startsWith("/")) it else "/$it" }, method)
}
