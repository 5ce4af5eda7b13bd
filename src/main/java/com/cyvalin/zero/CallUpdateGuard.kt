package com.cyvalin.zero

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Call-liveness probe guarding updates.
 */
internal object CallUpdateGuard {

    /**
     * True while a call could be live: a live-call leave record, a live media
     * state file with a positive (or unreadable) count, or an active call in
     * [MainActivity]'s call host.
     *
     * Fail-open: any probe failure reads as "busy". The call host is only
     * queried on the main thread, so an off-thread probe hops there and waits
     * up to two seconds.
     */
    fun active(ctx: Context): Boolean = try {
        when {
            LiveCallLeave.anyLive(ctx) -> true
            // A file whose content is not an integer counts as one, so it reads as live.
            LiveCallKeeper.mediaFile(ctx, "zero-media-live").let { file ->
                file.isFile && (file.readText().trim().toIntOrNull() ?: 1) > 0
            } -> true
            else -> {
                val live = MainActivity.live
                when {
                    live == null -> false
                    Looper.myLooper() == Looper.getMainLooper() ->
                        live.callHost.hasActiveCall()
                    else -> {
                        // This re-reads MainActivity.live on the main thread, since it may have
                        // changed after the check above.
                        val task = FutureTask {
                            MainActivity.live?.callHost?.let { it.hasActiveCall() == true } == true
                        }
                        Handler(Looper.getMainLooper()).post(task)
                        // A timeout throws, and the catch below then reports busy.
                        task.get(2, TimeUnit.SECONDS)
                    }
                }
            }
        }
    } catch (_: Throwable) {
        true
    }

    /**
     * Waits until no call is active, running [deferred] once if it has to
     * wait. Ended calls are reconciled right away and then every ten seconds
     * while waiting. Returns false when called on the main thread with a call
     * active, or when interrupted.
     */
    fun awaitIdle(
        ctx: Context,
        deferred: () -> Unit = {}
    ): Boolean {
        var deferredOnce = false
        var deadline = 0L
        while (active(ctx)) {
            if (!deferredOnce) {
                deferredOnce = true
                deferred()
            }
            // The deferred action has already run, so a main-thread caller still gets it once.
            if (Looper.myLooper() == Looper.getMainLooper()) return false
            val now = SystemClock.elapsedRealtime()
            // The deadline starts at zero, so reconciling happens on the first waiting pass.
            if (now >= deadline) {
                LiveCallLeave.reconcileEnded(ctx)
                deadline = now + 10_000
            }
            try {
                Thread.sleep(500)
            } catch (_: InterruptedException) {
                // Restore the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt()
                return false
            }
        }
        return true
    }
}
