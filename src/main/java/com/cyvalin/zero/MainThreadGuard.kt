package com.cyvalin.zero

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import java.io.File
import java.util.Date
import kotlin.system.exitProcess

// MainThreadGuard -- keep the app alive when something uncaught happens on the main thread.
//
// This installs a main-looper loop that survives Throwable: each crash is logged, recorded
// to a file and reported through `onCaught`. Five crashes inside five seconds are reported
// through `onBurst` instead, and 25 inside fifteen seconds end the process.
object MainThreadGuard {
    private const val TAG = "zero-crash"
    private const val RUNAWAY = 25
    private const val RUNAWAY_MS = 15_000L
    private const val BURST = 5
    private const val BURST_MS = 5_000L
    private const val KEEP_BYTES = 32_000L

    @Volatile
    var onCaught: ((Throwable) -> Unit)? = null

    @Volatile
    var onBurst: ((Throwable) -> Unit)? = null

    private val times = ArrayDeque<Long>()
    private var installed = false
    private var home: File? = null
    private var version = "?"

    fun install(ctx: Context) {
        home = ctx.applicationContext.filesDir
        version = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
        } catch (_: Throwable) { "?" }
        // home and version are refreshed on every call, but the loop is started only once.
        if (installed) return
        installed = true
        // Posted so the loop runs inside a message on the main looper. Looper.loop() then rethrows
        // anything uncaught, which is recorded before the loop resumes. It returns normally only
        // when the looper quits.
        Handler(Looper.getMainLooper()).post {
            while (true) {
                try {
                    Looper.loop()
                    break
                } catch (t: Throwable) {
                    caught("main", t)
                }
            }
        }
    }

    // Runs an input handler, reporting a crash instead of rethrowing it; a crashed input
    // counts as handled.
    fun input(block: () -> Boolean): Boolean = try {
        block()
    } catch (t: Throwable) {
        caught("input", t)
        true
    }

    fun caught(where: String, e: Throwable) {
        Log.e(TAG, "uncaught on $where", e)
        record(where, e)
        // Crashes off the main thread are only logged and recorded. Counting and notices run on
        // the main thread alone, which keeps times confined to it.
        if (Looper.myLooper() != Looper.getMainLooper()) return
        val now = System.currentTimeMillis()
        times.addLast(now)
        // Only the last RUNAWAY_MS of crash times are kept, so the 25th crash within 15 s ends the
        // process.
        while (times.isNotEmpty() && now - times.first() > RUNAWAY_MS) times.removeFirst()
        if (times.size >= RUNAWAY) {
            Log.e(TAG, "runaway: ${times.size} crashes in ${RUNAWAY_MS}ms -- ending the process")
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
        // With five crashes inside five seconds, the fifth goes to onBurst instead of onCaught.
        val burst = times.count { now - it <= BURST_MS }
        try {
            if (burst >= BURST) onBurst?.invoke(e) else onCaught?.invoke(e)
        } catch (t2: Throwable) {
            Log.e(TAG, "crash notice failed", t2)
        }
    }

    // Appends the trace to a file on the device; past KEEP_BYTES the file is cut to its
    // last 16000 characters first.
    private fun record(where: String, t: Throwable) {
        // Any error while writing the crash file is swallowed, so recording never throws into the
        // guard.
        try {
            val f = File(home ?: return, ".zero/log/android-crash.txt")
            f.parentFile?.mkdirs()
            if (f.length() > KEEP_BYTES) f.writeText(f.readText().takeLast(16_000))
            f.appendText("--- ${Date()} on $where (app $version)\n${Log.getStackTraceString(t)}\n")
        } catch (_: Throwable) {}
    }
}
