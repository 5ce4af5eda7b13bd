/*
 * Decides whether the app may update itself without a prompt and, when a newer release exists,
 * installs it on a background thread. maybe throttles checks to one per six hours on unmetered
 * networks while MainActivity.live is null. start gates on silent and on the busy flag, then
 * spawns a daemon thread that asks TvCare for the newest release and waits out calls through
 * CallUpdateGuard. The thread tries TvCare.selfInstall and falls back to commit, which stages the
 * APK in a PackageInstaller session. lastAt and busy are volatile because callers and the worker
 * thread share them.
 */
package com.cyvalin.zero

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileInputStream
import kotlin.concurrent.thread

object BackgroundUpdate {
    private const val TAG = "zero"
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private const val EVERY_MS = 6L * 60 * 60 * 1000
    @Volatile private var lastAt = 0L
    @Volatile private var busy = false

    /**
     * Unless TvCare.selfLinked holds, this needs Android 12 or later, the install permission, and
     * this package recorded as its own installer; any exception yields false.
     */
    fun silent(ctx: Context): Boolean = if (TvCare.selfLinked(ctx)) true else runCatching {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ctx.packageManager.canRequestPackageInstalls() &&
            ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName == ctx.packageName
    }.getOrDefault(false)

    fun maybe(ctx: Context) {
        if (MainActivity.live != null) return
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        if (cm.isActiveNetworkMetered) return
        val now = System.currentTimeMillis()
        // A call made five hours after lastAt returns here, and lastAt is set before start, so a
        // failed run still waits the full interval.
        if (now - lastAt < EVERY_MS) return
        lastAt = now
        start(ctx)
    }

    fun start(ctx: Context): Boolean {
        val app = ctx.applicationContext
        if (!silent(app)) {
            Log.i(TAG, "updater: no background install on this device; the screen offers it")
            return false
        }
        // A run already in progress counts as accepted.
        if (busy) return true
        busy = true
        // A direct call to start also resets the throttle window used by maybe.
        lastAt = System.currentTimeMillis()
        thread(isDaemon = true, name = "zero-bg-update") {
            try {
                val rel = TvCare.newestForTv(app, {})
                // Only a strictly higher version code goes on; an equal or lower code ends the
                // run.
                if (rel.code <= TvCare.myCode(app)) {
                    Log.i(TAG, "updater: background check, ${TvCare.myVersion(app)} is current")
                    return@thread
                }
                // A false result from awaitIdle ends the run without installing.
                if (!CallUpdateGuard.awaitIdle(app) {
                        Log.i(TAG, "updater: verified app update waiting for the call to end")
                    }) return@thread
                Log.i(TAG, "updater: background install of ${rel.name}")
                // commit runs only when selfInstall returns false.
                if (!TvCare.selfInstall(app, rel.apk, rel.code)) commit(app, rel.apk)
            } catch (e: Exception) {
                Log.w(TAG, "updater: background update failed: ${e.message}")
            } finally {
                // busy is cleared on every exit, including the early returns and exceptions.
                busy = false
            }
        }
        return true
    }

    // Retries after a call interrupts the session, until the install is committed or waiting gives up.
    private fun commit(ctx: Context, apk: File) {
        // Each pass waits for idle before creating a new session, and the loop stops once
        // awaitIdle returns false.
        while (CallUpdateGuard.awaitIdle(ctx)) {
            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(ctx.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            val id = installer.createSession(params)
            // A session that fails while it is written is abandoned, so its staged data goes.
            val ready = runCatching { installer.openSession(id).use { s ->
                s.openWrite("zero.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out) }
                    s.fsync(out)
                }
                // If a call began during the copy, the staged session is dropped and the loop
                // waits again.
                if (CallUpdateGuard.active(ctx)) {
                    s.abandon()
                    false
                } else {
                    val done = Intent(ctx, UpdateInstallReceiver::class.java).setPackage(ctx.packageName)
                    // The session id is the request code, so each session gets its own
                    // PendingIntent, and on Android 12 or later it is mutable so the installer can
                    // add its status extras.
                    val pi = PendingIntent.getBroadcast(ctx, id, done,
                        PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))
                    s.commit(pi.intentSender)
                    true
                }
            } }.getOrElse { runCatching { installer.abandonSession(id) }; throw it }
            if (ready) {
                Log.i(TAG, "updater: background install session $id committed")
                return
            }
        }
    }
}
