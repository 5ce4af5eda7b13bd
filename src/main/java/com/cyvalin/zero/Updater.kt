package com.cyvalin.zero

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.AtomicFile
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread

/**
 * The native APP updater. Reads the release manifest (`<base>/dist/android.json`):
 *
 *   { "versionCode": ..., "versionName": "...", "url": "...", "sha256": "...", "size": ..., "notes": "..." }
 *
 * On a newer versionCode [startUpdate] downloads the APK into `update.apk` under home, verifies the
 * sha256, then hands it to the installer (an install session, or the system installer through a
 * content:// URI).
 */
class Updater(private val act: Activity, private val home: File) {

    @Volatile private var manifest: JSONObject? = null
    @Volatile private var newer = false
    @Volatile private var phase = "idle"
    @Volatile private var detail = ""
    private data class DownloadProgress(val received: Long, val total: Long) {
        /**
         * Example: 3 MB received of 12 MB gives 25. A total of zero or less (length unknown, -1)
         * gives null.
         */
        val percent: Int? get() = if (total > 0) ((received * 100.0) / total).toInt().coerceIn(0, 100) else null
        private val megabytes: Long get() = received / 1048576L
        val label: String get() = if (total > 0) "${megabytes} of ${total / 1048576L} MB" else "${megabytes} MB"
        /**
         * Publishes only when the whole percent or whole megabyte moves; with 64 KiB reads a 20 MB
         * file gives about 320 callbacks but only about 100 state writes.
         */
        fun changedSince(previous: DownloadProgress?): Boolean =
            previous == null || percent != previous.percent || megabytes != previous.megabytes
    }
    @Volatile private var downloadProgress: DownloadProgress? = null
    // The versionCode of the verified apk on disk (-1 = none; don't trust the file, re-download).
    @Volatile private var readyCode = -1L

    init {
        current = this
        // the state the last publish() left is good enough to show offerLine() and available()
        // before a fresh check has run
        manifest = try {
            // A snapshot without a versionCode of 0 or more is dropped, as is an unreadable or
            // missing file.
            JSONObject(File(home, ".zero/state/app_update.json").readText()).takeIf { it.optLong("versionCode", -1L) >= 0 }
        } catch (_: Throwable) { null }
    }

    // each setter publishes the state, but only when the value actually changes
    private fun setPhase(value: String) { if (phase != value) { phase = value; publish() } }
    private fun setDetail(value: String) { if (detail != value) { detail = value; publish() } }
    private fun setDownloadProgress(value: DownloadProgress?) { if (downloadProgress != value) { downloadProgress = value; publish() } }

    private val installedCode: Long
        get() { val p = act.packageManager.getPackageInfo(act.packageName, 0); return if (Build.VERSION.SDK_INT >= 28) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong() }
    private val installedName: String
        get() = act.packageManager.getPackageInfo(act.packageName, 0).versionName ?: "?"

    private fun base(): String {
        val f = File(home, ".zero/update_base")
        // A missing or blank file falls back to DEFAULT_BASE; trailing slashes are trimmed so
        // "/dist" is not doubled.
        return (if (f.exists()) f.readText().trim() else "").ifEmpty { DEFAULT_BASE }.trimEnd('/')
    }

    /** Fetch the manifest; sets [available]. Safe to call repeatedly. */
    @Synchronized
    fun check() {
        // Leaves the phase alone while a download or deferred install owns it; this shares the
        // lock with beginDownload.
        if (phase == "downloading" || phase == "verifying" || phase == "deferred") return
        setPhase("checking")
        try {
            // The seconds-based query value changes every second, so caches along the way are not
            // served a stale manifest.
            val m = JSONObject(httpGet("${base()}/dist/android.json?z=${System.currentTimeMillis() / 1000}"))
            manifest = m
            val mine = installedCode
            val theirs = m.optLong("versionCode", -1)
            // An offer without a url is never treated as newer, whatever its versionCode.
            newer = theirs > mine && m.optString("url").isNotEmpty()
            setPhase(if (newer) "available" else "uptodate")
            setDetail(if (newer) m.optString("versionName") else installedName)
            // notify exactly once per offered build, never again about one already shown
            if (newer) {
                val p = act.getSharedPreferences("zero", Context.MODE_PRIVATE)
                // The code is stored before the notice is raised, so a failure while raising it
                // does not bring the same notice back on the next check.
                if (p.getLong("last_notified_code", -1L) != theirs) {
                    p.edit().putLong("last_notified_code", theirs).apply()
                    NoticeWatcher(act).raiseUpdate("App update available", "${offerLine()}. See what changed.", ShellSpec.current(act).updates)
                }
            }
            Log.i("zero", "updater: installed=$mine manifest=$theirs newer=$newer")
        } catch (e: Exception) {
            // a failed check must not leave a stale `true` standing
            newer = false
            setPhase("checkfail"); setDetail(e.message ?: "check failed")
            Log.w("zero", "updater: check failed: ${e.message}")
        }
    }

    /**
     * [check] on a daemon worker thread, since the fetch is network IO.
     * [onResult], when given, runs on the UI thread with the outcome.
     */
    fun checkAsync(onResult: ((Boolean) -> Unit)? = null): Thread =
        thread(isDaemon = true, name = "zero-update-check") {
            check()
            // Passes the flag as it stands after check(), which is false after any failure.
            if (onResult != null) act.runOnUiThread { onResult(newer) }
        }

    /**
     * Records the current state on disk:
     *   .zero/state/update_ready    = "<epoch>|app|<human line>", or "<epoch>||" when nothing is offered
     *   .zero/state/app_update.json = the [status] snapshot plus checkedAt
     */
    @Synchronized private fun publish() {
        try {
            val f = File(home, ".zero/state/update_ready")
            f.parentFile?.mkdirs()
            val now = System.currentTimeMillis() / 1000L
            val canonical = AtomicFile(File(home, ".zero/state/app_update.json"))
            val out = canonical.startWrite()
            try {
                // the status() snapshot and its timestamp go into one atomically committed document
                val doc = JSONObject(status()).put("checkedAt", now).toString().toByteArray(Charsets.UTF_8)
                out.write(doc)
                canonical.finishWrite(out)
            } catch (e: Exception) {
                canonical.failWrite(out)
                throw e
            }
            // "<epoch>||" keeps the three-field layout with empty fields when nothing is offered.
            if (!newer) { f.writeText("$now||") }
            else {
                // say WHICH version is offered, not just "an update"
                val vn = manifest?.optString("versionName").orEmpty()
                val what = if (vn.isEmpty()) "a new version of the app" else "a new version of the app ($vn)"
                f.writeText("$now|app|$what")
            }
        } catch (t: Throwable) { Log.w("zero", "updater: could not record the update: ${t.message}") }
    }

    /** Live state for the pane: { phase, detail, progress, percent?, available, installedCode, installedName, versionCode?, versionName?, notes? }. */
    @JavascriptInterface
    fun status(): String {
        val ph = phase
        val m = manifest
        // Progress is reported only while downloading, so a leftover value never shows in another
        // phase.
        val progress = downloadProgress.takeIf { ph == "downloading" }
        return JSONObject().apply {
            put("phase", ph); put("detail", detail)
            put("progress", progress?.label.orEmpty())
            progress?.percent?.let { put("percent", it) }
            put("available", newer)
            put("installedCode", installedCode); put("installedName", installedName)
            if (m != null) {
                put("versionCode", m.optLong("versionCode", -1))
                put("versionName", m.optString("versionName"))
                put("notes", m.optString("notes"))
            }
        }.toString()
    }

    /** True when the manifest offers a newer build. */
    fun available(): Boolean = newer

    /** The offered versionCode, or -1. */
    fun offeredCode(): Long = manifest?.optLong("versionCode", -1L) ?: -1L

    /** The update pill's progress text, read off `phase`/`detail` alone; empty while idle. */
    fun progressLine(): String = when (phase) {
        "downloading" -> {
            val s = StringBuilder("Downloading Zero")
            manifest?.optString("versionName")?.takeIf { it.isNotEmpty() }?.let { s.append(' ').append(it) }
            // The pill counts down: at 37 percent it reads "63% left".
            downloadProgress?.let { s.append(" · ").append(it.label); it.percent?.let { p -> s.append(" · ").append(100 - p).append("% left") } }
            s.toString()
        }
        "verifying" -> "Checking the download…"
        "installing" -> "Opening the installer…"
        "permission" -> "Allow installs, then tap Update"
        "deferred" -> "Update ready — waiting for the call to end"
        "error" -> "Update failed: $detail"
        else -> ""
    }

    /** The offer line from the manifest: offered version, installed version, size. Empty when nothing is offered. */
    fun offerLine(): String {
        if (!newer) return ""
        val m = manifest ?: return ""
        val vn = m.optString("versionName").trim()
        val have = installedName.trim()
        val size = m.optLong("size", -1L)
        // Rounds to the nearest MiB by adding half a MiB before integer division: 10.4 MiB shows
        // "10 MB", and 10.5 MiB shows "11 MB".
        val sz = if (size > 0) " · ${(size + 512 * 1024) / (1024 * 1024)} MB" else ""
        val what = if (vn.isEmpty()) "A new Zero app build is ready" else "Zero app $vn is ready"
        val ver = if (have.isEmpty() || have == vn) "" else " (you have $have)"
        return what + ver + sz
    }

    /** "Check now" from the pane. */
    @JavascriptInterface
    fun recheck() { checkAsync() }

    /**
     * Download the offered build and hand it to the installer. When a verified apk for the offered
     * build is already on disk, it goes straight to the installer without downloading again.
     */
    @JavascriptInterface
    fun startUpdate() {
        // Not synchronized; beginDownload repeats this test under the lock, so two taps cannot
        // both start a download.
        if (!newer || phase == "downloading" || phase == "verifying" || phase == "deferred") return
        val apk = readyApk()
        // The verified copy skips beginDownload; the install still runs off the main thread.
        if (apk != null) { thread(isDaemon = true, name = "zero-update") { setPhase("installing"); launchInstaller(apk) }; return }
        downloadAndInstall()
    }

    /** The downloaded apk when it is the verified copy of the offered build, or null. */
    private fun readyApk(): File? {
        val apk = File(home, "update.apk")
        // readyCode of -1 never matches, and the offered code must equal the verified one, so an
        // apk from an older offer is never reused.
        return if (phase != "downloading" && phase != "verifying" && readyCode >= 0 && readyCode == offeredCode() && apk.exists()) apk else null
    }

    /** True when an Update tap can skip the download ([startUpdate] on the offered build). */
    fun isReady(): Boolean = readyApk() != null

    /** The background half of [isReady]: download+verify the offered build WITHOUT launching the
     *  installer, then call [onReady]. A no-op when already ready or already preparing; a failed
     *  prepare simply leaves the next Update tap to the normal download-then-install path. */
    fun prepare(onReady: (() -> Unit)?) {
        if (!newer) return
        if (isReady()) { onReady?.let { act.runOnUiThread(it) }; return }
        // a download or install already in flight delivers its own result
        if (phase == "downloading" || phase == "verifying" || phase == "installing") return
        thread(isDaemon = true, name = "zero-update-prepare") {
            val m = beginDownload() ?: return@thread
            download(m) ?: return@thread
            // Set only after download() returned the verified file, since it returns null on every
            // failure.
            readyCode = m.optLong("versionCode", -1L)
            setPhase("ready")
            onReady?.let { act.runOnUiThread(it) }
        }
    }

    /**
     * True on Android 12+ when the app may request package installs and was itself installed by
     * this package, i.e. updates of it can go through without the installer screen.
     */
    fun installsSilently(): Boolean = try {
        // Below API 31 this is always false; any exception from the package manager also reads as
        // false.
        if (Build.VERSION.SDK_INT < 31 || !act.packageManager.canRequestPackageInstalls()) false
        else act.packageManager.getInstallSourceInfo(act.packageName).installingPackageName == act.packageName
    } catch (_: Throwable) { false }

    /** True when the device is self-linked or the app may request package installs. */
    fun installsUnattended(): Boolean = TvCare.selfLinked(act) || try {
        // A thrown exception counts as not allowed.
        act.packageManager.canRequestPackageInstalls()
    } catch (_: Throwable) {
        false
    }

    private fun downloadAndInstall() = thread(isDaemon = true, name = "zero-update") {
        val m = beginDownload() ?: return@thread
        val apk = download(m) ?: return@thread
        readyCode = m.optLong("versionCode", -1L)
        setPhase("installing"); launchInstaller(apk)
    }

    /**
     * Claims the single download slot, or returns null when there is nothing to do: not newer, no
     * manifest, or a download is already in flight. Synchronized so two starters cannot both pass.
     */
    @Synchronized private fun beginDownload(): JSONObject? {
        if (!newer || phase == "downloading" || phase == "verifying" || phase == "deferred") return null
        val m = manifest ?: return null
        setDownloadProgress(null)
        readyCode = -1L                  // whatever apk is on disk no longer corresponds to anything
        val vn = m.optString("versionName")
        setDetail(vn)
        setPhase("downloading")
        return m
    }

    /** Downloads + verifies the offered build into update.apk, or returns null (phase/detail say why). */
    private fun download(m: JSONObject): File? = try {
        val apk = File(home, "update.apk")
        // the manifest may point at the bucket's own origin; download through its CDN edge
        httpDownload(edge(m.getString("url")), apk) { received, total ->
            val progress = DownloadProgress(received, total)
            if (progress.changedSince(downloadProgress)) setDownloadProgress(progress)
        }
        setPhase("verifying"); setDownloadProgress(null)
        // sha256() yields lowercase hex, so an uppercase digest in the manifest still matches.
        val want = m.optString("sha256").lowercase()
        // With no digest there is nothing to verify against, so the file is never handed on.
        if (want.isEmpty()) {
            setPhase("error"); setDetail("the release has no checksum")
            Log.e("zero", "updater: manifest carries no sha256")
            null
        } else {
            val got = sha256(apk)
            if (got != want) {
                setPhase("error"); setDetail("checksum mismatch")
                Log.e("zero", "updater: sha256 mismatch want=$want got=$got")
                null
            } else apk
        }
    } catch (e: Exception) {
        // HTTP and IO failures land here; readyCode stays -1 from beginDownload, so a partial
        // update.apk is never treated as ready.
        setPhase("error"); setDetail(e.message ?: "update failed")
        Log.e("zero", "updater: ${e.message}"); null
    }

    /** Waits out an active call, then tries the self-install, the install session, and finally the installer screen. */
    private fun launchInstaller(apk: File) {
        if (!CallUpdateGuard.awaitIdle(act) {
                setPhase("deferred")
                setDetail("The verified update will install after the call ends.")
            }) return
        setPhase("installing")
        // the install restarts the app: persist the current route first
        try { MainActivity.live?.persistRoute() } catch (_: Throwable) {}
        // When the self-install accepts the apk, neither the session nor the installer screen is
        // tried.
        if (TvCare.selfInstall(act, apk, readyCode)) return
        if (!act.packageManager.canRequestPackageInstalls()) {
            // send the user to grant "install unknown apps" for this app
            setPhase("permission")
            setDetail("allow installs, then tap Update again")
            act.runOnUiThread {
                act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${act.packageName}")))
            }
            return
        }
        // A session that cannot be created or written falls back to the installer screen.
        if (!installSession(apk)) viewInstaller(apk)
    }

    /** Hand the system installer the apk through a content:// FileProvider URI. */
    fun viewInstaller(apk: File = File(home, "update.apk")) {
        // With a call active on the main thread, the wait is moved to a worker thread so the UI
        // thread is never the one waiting.
        if (Looper.myLooper() == Looper.getMainLooper() && CallUpdateGuard.active(act)) {
            setPhase("deferred")
            thread(isDaemon = true, name = "zero-update-after-call") { viewInstaller(apk) }
            return
        }
        if (!CallUpdateGuard.awaitIdle(act) {
                setPhase("deferred")
                setDetail("The verified update will install after the call ends.")
            }) return
        if (!apk.exists()) { setPhase("error"); setDetail("the download is gone, try again"); return }
        setPhase("installing")
        // The authority must match the FileProvider declared for this app; otherwise getUriForFile
        // throws.
        val authorityUri = FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", apk)
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(authorityUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        act.runOnUiThread {
            // Re-checked at launch time: a call that started after the wait sends this back
            // through viewInstaller, now on the main thread, which defers it again.
            if (CallUpdateGuard.active(act)) {
                viewInstaller(apk)
                return@runOnUiThread
            }
            try { act.startActivity(view) } catch (_: Throwable) {}
        }
    }

    /**
     * Write the apk into an install session and commit it. Returns false when the session was
     * abandoned for an active call or anything failed; the caller then opens the installer screen.
     */
    private fun installSession(apk: File): Boolean = try {
        if (!CallUpdateGuard.awaitIdle(act) {
                setPhase("deferred")
                setDetail("The verified update will install after the call ends.")
            }) return true
        setPhase("installing")
        val pi = act.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(act.packageName)
            if (Build.VERSION.SDK_INT >= 31) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        // The session id doubles as the PendingIntent request code, so each session gets its own
        // broadcast rather than reusing an earlier one's extras.
        val sid = pi.createSession(params)
        // A session that fails while it is written is abandoned, so its staged data goes.
        val committed = runCatching { pi.openSession(sid).use { s ->
            s.openWrite("zero.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; s.fsync(out) }
            // A call that began during the copy abandons the session; returning false sends the
            // caller to viewInstaller, which defers again.
            if (CallUpdateGuard.active(act)) { s.abandon(); return@use false }
            val on = Intent(act, UpdateInstallReceiver::class.java).setPackage(act.packageName)
            // From API 31 the mutability flag must be explicit; older releases take 0.
            val mut = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            // Android fills the status extras into the PendingIntent, so it must be mutable
            s.commit(PendingIntent.getBroadcast(act, sid, on, PendingIntent.FLAG_UPDATE_CURRENT or mut).intentSender)
            true
        } }.getOrElse { runCatching { pi.abandonSession(sid) }; throw it }
        if (committed) Log.i("zero", "updater: install session $sid committed")
        committed
    } catch (t: Throwable) {
        Log.w("zero", "updater: session install unavailable (${t.message}); using the installer screen")
        false
    }

    /** The session install failed: fall back to the installer screen. */
    fun sessionFailed(msg: String) {
        Log.w("zero", "updater: session install failed: $msg -- falling back to the installer screen")
        viewInstaller()
    }

    /**
     * Non-2xx responses throw with the status code; the connection is always released.
     */
    private fun httpGet(url: String): String { val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 8000; instanceFollowRedirects = true }; return try { if (c.responseCode !in 200..299) throw RuntimeException("HTTP ${c.responseCode} for $url"); c.inputStream.bufferedReader().readText() } finally { c.disconnect() } }
    /**
     * A missing Content-Length gives total -1, and progress then shows megabytes without a
     * percent. Bytes go straight into dest, so a failed read leaves a partial file behind.
     */
    private fun httpDownload(url: String, dest: File, onBytes: ((Long, Long) -> Unit)? = null) { val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 60000; instanceFollowRedirects = true }; try { if (c.responseCode !in 200..299) throw RuntimeException("HTTP ${c.responseCode} for $url"); val total = c.contentLengthLong; var done = 0L; onBytes?.invoke(0L, total); c.inputStream.use { ins -> dest.outputStream().use { out -> val b = ByteArray(65536); while (true) { val n = ins.read(b); if (n < 0) break; out.write(b, 0, n); done += n; onBytes?.invoke(done, total) } } } } finally { c.disconnect() } }
    /** CDN edge route for the bucket's own objects: `<bucket>.<region>.digitaloceanspaces.com` becomes `<bucket>.<region>.cdn.digitaloceanspaces.com`. */
    private fun edge(url: String): String = try {
        // Example: "<bucket>.<region>.digitaloceanspaces.com" gains ".cdn" before the domain. A
        // host without a region part, one already on ".cdn.", or an unparsable URL is left as
        // given.
        val host = java.net.URL(url).host
        if (host.endsWith(".digitaloceanspaces.com") && !host.contains(".cdn.")) {
            val stream = host.removeSuffix(".digitaloceanspaces.com")
            if (stream.contains('.')) url.replaceFirst(host, "$stream.cdn.digitaloceanspaces.com") else url
        } else url
    } catch (_: Throwable) { url }
    /**
     * Lowercase hex, two digits per byte: 64 characters for SHA-256.
     */
    private fun sha256(f: File): String { val d = MessageDigest.getInstance("SHA-256"); f.inputStream().use { ins -> val b = ByteArray(65536); while (true) { val n = ins.read(b); if (n < 0) break; d.update(b, 0, n) } }; return d.digest().joinToString("") { "%02x".format(it) } }

    companion object {
        /** The manifest origin unless .zero/update_base names another. */
        const val DEFAULT_BASE = "https://cyvalin-store.sgp1.cdn.digitaloceanspaces.com"

        /** Process-wide handle to the most recently created updater; set in init. */
        @JvmStatic @Volatile var current: Updater? = null
    }
}
