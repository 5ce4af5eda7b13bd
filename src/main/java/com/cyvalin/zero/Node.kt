package com.cyvalin.zero

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Reads the bundled render profile (manifest.data: class, port, door, ...), seeds the
 * local store and CA bundle, and brings the engine and the mesh up.
 */
object Node {
    @Volatile private var cachedProfile: Map<String, String>? = null
    @Volatile private var selectedPort: Int? = null
    @Volatile private var tvCached: Boolean? = null

    /** Called with the exit code whenever the engine stops. */
    @Volatile var onEngineStopped: ((Int) -> Unit)? = null

    /** Contents of `store_restart_required` as read when the engine was last started. */
    @Volatile var storeApplyTokenAtEngineStart: String = ""
        private set

    /**
     * Double-checked lock: the volatile read skips the lock once the profile is loaded, and the
     * second read inside the lock keeps the asset from being parsed twice.
     */
    fun profile(ctx: Context): Map<String, String> = cachedProfile ?: synchronized(this) {
        cachedProfile ?: readData(
            ctx.assets.open("manifest.data").bufferedReader().use { it.readText() }
        ).also { cachedProfile = it }
    }

    /**
     * The port is chosen once per process, so later calls return it even if another listener has
     * since taken it.
     */
    fun port(ctx: Context): Int = selectedPort ?: synchronized(this) {
        selectedPort ?: availablePort(profile(ctx)["port"]?.toIntOrNull() ?: 8080)
            .also { selectedPort = it }
    }

    /** Reserves the preferred port on loopback, falling back to an ephemeral one if it is taken. */
    internal fun availablePort(preferred: Int): Int {
        val loopback = InetAddress.getByName("127.0.0.1")
        // The socket is closed before returning, so the port is known to be free only at probe
        // time, not reserved for the engine.
        fun reserve(requested: Int): Int =
            ServerSocket().use {
                it.reuseAddress = false
                it.bind(InetSocketAddress(loopback, requested))
                it.localPort
            }
        return try {
            // An out-of-range preference falls back to 8080, e.g. 70000 becomes 8080. Only a
            // BindException falls through to an OS-assigned ephemeral port.
            reserve(preferred.takeIf { it in 1..65_535 } ?: 8080)
        } catch (_: BindException) {
            reserve(0)
        }
    }

    fun cls(ctx: Context): String = profile(ctx)["class"] ?: "app"
    fun start(ctx: Context): String = profile(ctx)["start"] ?: "home"
    fun render(ctx: Context): String = profile(ctx)["render"] ?: ""

    /**
     * Returns "tv" when the profile says so or the device is a television; otherwise the
     * profile's door, defaulting to "mobile".
     */
    fun door(ctx: Context): String {
        val p = profile(ctx)
        // A profile door of "tv" wins outright. Device detection then overrides any other profile
        // door.
        if (p["door"] == "tv") return "tv"
        if (isTelevision(ctx)) return "tv"
        return p["door"]?.takeIf { it.isNotBlank() } ?: "mobile"
    }

    /**
     * Not synchronized. Concurrent first calls may each probe, but they store the same result.
     */
    fun isTelevision(ctx: Context): Boolean = tvCached ?: probeTelevision(ctx).also {
        tvCached = it
    }

    private fun probeTelevision(ctx: Context): Boolean {
        val pm = ctx.packageManager
        if ((ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
                ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
        // Leanback and television features are checked before touchscreen, so a touch device that
        // declares either still counts as a TV.
        return when {
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> true
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) -> true
            pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) -> false
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> true
            else -> false
        }
    }

    /**
     * Starts the engine and the mesh unless both are already running and the engine port
     * answers. Returns false if the engine port never answers after starting.
     */
    @Synchronized
    fun up(ctx: Context): Boolean {
        val app = ctx.applicationContext
        val dir = app.filesDir.absolutePath
        val port = port(app)
        // Fast path only when the engine actually answers on its port.
        if (Engine.serving && Mesh.running && awaitPort(port, 1)) return true
        seedStore(app, File(app.filesDir, "zero.9.stores"))
        seedCacert(app, File(app.filesDir, "cacert.pem"))
        // The token is read only on a real engine start, so it stays tied to the running engine
        // across fast-path calls.
        if (!Engine.serving) {
            storeApplyTokenAtEngineStart = runCatching {
                File(app.filesDir, ".zero/state/store_restart_required")
                    .takeIf { it.isFile }?.readText()?.trim().orEmpty()
            }.getOrDefault("")
        }
        val cls = cls(app); val door = door(app)
        val native = app.applicationInfo.nativeLibraryDir
        Engine.start(cls, port, door, dir, native) { code ->
            Log.w("zero", "engine stopped (code $code)")
            onEngineStopped?.invoke(code)
        }
        // When the engine never answers, the mesh is not started.
        if (!awaitPort(port)) return false
        SmsRetrieve.writeHash(app)

        val prof = profile(app)
        val relay = prof["mesh.relay"] ?: "https://relay.mesh-host.example"
        val endpoint = prof["mesh.fleet"].orEmpty()
        Mesh.start(dir, port, relay, endpoint)
        return true
    }

    /** Waits until the loopback listener on [p] accepts a connection, backing off between
     *  attempts; [tries] bounds the total wait at 250 ms per try. */
    fun awaitPort(p: Int, tries: Int = 40): Boolean {
        if (tries <= 0 || p !in 1..65_535) return false
        // The total budget is tries × 250 ms, e.g. the default 40 gives 10 s.
        val deadline = System.nanoTime() + tries * 250_000_000L
        var backoffMillis = 15L
        while (true) {
            if (Thread.currentThread().isInterrupted) return false
            val remainingNanos = deadline - System.nanoTime()
            if (remainingNanos <= 0L) return false

            // Rounds up to whole milliseconds so a sub-millisecond remainder still gets a 1 ms
            // timeout rather than 0, which would mean no timeout.
            val timeoutMillis = minOf(250L, ((remainingNanos + 999_999L) / 1_000_000L)).toInt()
            val alive = try {
                Socket().use {
                    it.connect(InetSocketAddress("127.0.0.1", p), timeoutMillis)
                }
                true
            } catch (_: Exception) {
                false
            }
            if (alive) return true
            // A single try never sleeps.
            if (tries == 1) return false

            val wait = minOf(backoffMillis * 1_000_000L, deadline - System.nanoTime())
            if (wait <= 0L) return false
            try {
                Thread.sleep(wait / 1_000_000L, (wait % 1_000_000L).toInt())
            } catch (_: InterruptedException) {
                // Restores the interrupt flag for callers before giving up.
                Thread.currentThread().interrupt()
                return false
            }
            // The backoff sequence is 15, 30, 60, 120, 240, then 250 ms.
            backoffMillis = minOf(250L, backoffMillis * 2L)
        }
    }

    /** Plants the bundled store seed once per native engine version, unless the store is a
     *  git checkout. When anything was copied, pending store release/restart markers are cleared. */
    fun seedStore(ctx: Context, dest: File) {
        if (File(dest, ".git").exists()) return
        val stamp = File(dest, ".seeded")
        val version = Engine.nativeVersion()
        if (stamp.exists() && stamp.readText() == version) return
        dest.mkdirs()
        val entries = ctx.assets.list("store_seed")?.toList().orEmpty()
        val copied = copyStoreSeed(dest, entries) { entry, target ->
            copyAssetDir(ctx, "store_seed/$entry", target)
        }
        reconcileStore(ctx, dest, version)
        if (copied) {
            runCatching { File(ctx.filesDir, ".zero/state/store_release").delete() }
            runCatching { File(ctx.filesDir, ".zero/state/store_restart_required").delete() }
        }
        // The stamp is written last, so a copy that throws midway is retried on the next call.
        stamp.writeText(version)
    }

    /**
     * Copies `_core` and every seed entry lacking a valid `_version` receipt (a 40-hex
     * commit hash next to `defaults.data`) into [dest]. [copy] performs the per-entry copy.
     * Returns true when anything was copied.
     */
    internal fun copyStoreSeed(dest: File, entries: List<String>, copy: (String, File) -> Unit): Boolean {
        if (File(dest, ".git").exists()) return false
        dest.mkdirs()
        var copied = false
        for (entry in entries) {
            val target = File(dest, entry)
            val version = File(target, "_version")
            // The length cap keeps a large `_version` file from being read. Only 40 lowercase hex
            // characters pass.
            val receiptValid = File(target, "defaults.data").isFile &&
                version.isFile && version.length() <= 128L &&
                version.readText().trim().matches(Regex("[0-9a-f]{40}"))
            // `_core` is always recopied. Other entries are recopied only without a valid receipt.
            if (entry == "_core" || !receiptValid) {
                // The receipt is removed before copying, so an interrupted copy cannot leave an
                // entry that looks complete.
                if (entry != "_core" && version.exists() && !version.delete())
                    throw IllegalStateException(
                        "Cannot clear the incomplete Store revision for $entry")
                copied = true
                copy(entry, target)
            }
        }
        return copied
    }

    /** Moves store directories that are neither bundled seeds nor granted/installed packages
     *  into `.zero/retired-store/<version>`. */
    private fun reconcileStore(ctx: Context, store: File, version: String) {
        if (File(store, ".git").exists()) return
        val pinned = ctx.assets.list("store_seed")?.toSet().orEmpty()
        if (pinned.isEmpty()) return
        val zero = File(ctx.filesDir, ".zero")
        val grants = File(zero, "bundle_grants")
        val packages = File(zero, "state/stores/packages")
        // Grants exist but no packages are recorded yet, so nothing is retired until the installed
        // set is known.
        if (grants.exists() && grants.readText().isNotBlank() && packages.listFiles().isNullOrEmpty())
            return
        val contractClasses = mutableSetOf<String>()
        File(zero, "state/stores/grants").takeIf { it.exists() }?.forEachLine { raw ->
            val parts = raw.trim().split(Regex("\\s+"))
            // Two line shapes are accepted: "granted <name>" and "<x> <name> granted".
            val name = when {
                parts.size >= 2 && parts[0] == "granted" -> parts[1]
                parts.size >= 3 && parts[2] == "granted" -> parts[1]
                else -> ""
            }
            if (name.matches(Regex("[A-Za-z0-9_-]+"))) contractClasses.add(name)
        }
        packages.listFiles().orEmpty().filter { it.isFile }.forEach { file ->
            file.forEachLine { raw ->
                val name = raw.trim().substringBefore(' ')
                if (name.matches(Regex("[A-Za-z0-9_-]+"))) contractClasses.add(name)
            }
        }
        // This makes the version safe as a directory name, e.g. "1.2/3" becomes "1.2_3".
        val epoch = version.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val retired = File(ctx.filesDir, ".zero/retired-store/$epoch")
        var moved = 0
        store.listFiles()?.filter { it.isDirectory && !it.name.startsWith(".") }
            ?.forEach { child ->
            if (child.name in pinned || child.name in contractClasses) return@forEach
            retired.mkdirs()
            val destination = File(retired, child.name)
                .let { if (it.exists()) File(retired, "${child.name}-${System.currentTimeMillis()}") else it }
            // Failed renames leave the directory in place and are not counted.
            if (child.renameTo(destination)) moved += 1
        }
        if (moved > 0)
            Log.i("zero", "retired $moved non-Messenger class cache(s); user data untouched")
    }

    /** Copies the bundled CA PEM to [dest] unless a file of the same size is already there. */
    fun seedCacert(ctx: Context, dest: File) {
        val bytes = ctx.assets.open("cacert.pem").use { it.readBytes() }
        // Only the size is compared, so a same-size PEM with different content is kept.
        if (dest.exists() && dest.length() == bytes.size.toLong()) return
        dest.writeBytes(bytes)
    }

    private fun copyAssetDir(ctx: Context, path: String, dest: File) {
        val items = ctx.assets.list(path) ?: return
        // AssetManager lists a file as having no children, so an empty listing is copied as a
        // single file.
        if (items.isEmpty()) {
            ctx.assets.open(path).use { input ->
                dest.outputStream().use { input.copyTo(it) }
            }
        } else {
            dest.mkdirs()
            for (item in items) copyAssetDir(ctx, "$path/$item", File(dest, item))
        }
    }

    /** Parses `key=value` lines, skipping blank lines and `#` comments. */
    fun readData(body: String): Map<String, String> = buildMap {
        body.lineSequence().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            val eq = line.indexOf('=')
            // The split is at the first '=', so "a = b=c" gives a → "b=c". Lines without '=' are
            // dropped, and a repeated key keeps its last value.
            if (eq >= 0) put(line.substring(0, eq).trim(), line.substring(eq + 1).trim())
        }
    }
}
