package com.cyvalin.zero

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * The shell-spec: the one response that decides the screensaver, the updates
 * route, find, the launcher pages, the app doors, the open_file action and the
 * link routes.
 *
 * It is JSON, cached in memory and in [FILE] under the app's files dir.
 *
 * The native hosts (claim / open) are not spec; every other host answers from
 * the spec's links.
 *
 * With no cached spec, [DEFAULT] answers, so a machine that never fetched one
 * still boots.
 */
internal class ShellSpec private constructor(raw: Map<String, String>) {

    // Launcher pages: rows of path, label and icon; `launcher_home` names the
    // page open at start. Paths must be local routes. The bare-Zero center is a
    // path the shell renders as the home view ("" by default).
    val launcher: List<LauncherPager.Page>
    val launcherHome: Int

    val screensaver: String          // route for the idle ambient lean-back page
    // The idle time before the screensaver, in MILLISECONDS. The spec gives
    // seconds: 0 = OFF, negative or garbage → the default.
    val screensaverIdleMs: Long
    val updates: String              // drill-down route of the first sidebar tile
    val find: String                 // route prefix + the typed query directly after `=`
    val openFile: String             // route prefix for opening a file

    private val links: Map<String, String>
    val appDoors: List<String>

    init {
        launcher = raw["launcher"].rows()
            .filter { it.size >= 2 && local(it[0]) && it[1].isNotEmpty() }
            .map { p -> LauncherPager.Page(p[0], p[1], p.getOrElse(2) { "" }) }
            .ifEmpty { DEFAULT_LAUNCHER }
        // An absent/unknown home key opens the middle page.
        val key = raw["launcher_home"]?.trim().orEmpty()
        launcherHome = launcher.indexOfFirst { it.path == key }.takeIf { it >= 0 } ?: launcher.size / 2

        screensaver = route(raw["screensaver"], DEFAULT_SCREENSAVER)
        // A number of seconds (clamped to 10..86400), 0 = OFF, garbage → the
        // default (NOT off).
        screensaverIdleMs = raw["screensaver_idle"]?.trim()?.toLongOrNull()?.let {
            when {
                it < 0 -> DEFAULT_SCREENSAVER_IDLE_MS
                it == 0L -> 0L
                else -> it.coerceIn(10, 86_400) * 1000L
            }
        } ?: DEFAULT_SCREENSAVER_IDLE_MS
        updates = route(raw["updates"], DEFAULT_UPDATES)
        find = route(raw["find"], DEFAULT_FIND)
        openFile = route(raw["open_file"], DEFAULT_OPEN_FILE)

        // The link host → route map, checked per entry.
        links = raw["links"].rows()
            .filter { it.size >= 2 && HOST.matches(it[0].lowercase()) && local(it[1]) }
            .associate { it[0].lowercase() to it[1] }
            .ifEmpty { DEFAULT_LINKS }
        appDoors = raw["app_doors"].rows().map { it[0] }.filter { local(it) }
            .ifEmpty { DEFAULT_APP_DOORS }
    }

    // The launcher's start page as a route ("" = bare-Zero → the client renders the
    // home view).
    val launcherHomeRoute: String get() = launcher[launcherHome].path

    /**
     * Link host, path and query → shell route (lowercase host); null for a
     * native host, a host of the wrong shape, or a route that is not local.
     */
    fun linkRoute(host: String?, encodedPath: String?, encodedQuery: String?): String? {
        val h = host?.lowercase().orEmpty()
        if (!HOST.matches(h) || h in NATIVE_HOSTS) return null
        val p = encodedPath.orEmpty()
        val base = links[h]?.takeIf { p.isEmpty() || p == "/" } ?: "/$h$p"
        val q = listOf(encodedQuery.orEmpty(), base.substringAfter('?', ""))
            .filter { it.isNotEmpty() }.joinToString("&")
        val route = base.substringBefore('?') + if (q.isNotEmpty()) "?$q" else ""
        return route.takeIf { local(it) }?.trimStart(*charArrayOf())
    }

    /** True when a relative route is one of the app doors followed by a
     * single token. */
    fun appRoute(route: String): Boolean = !route.startsWith("/") &&
        appDoors.any { route.startsWith(it.trimStart(*charArrayOf())) &&
            TOKEN.matches(route.substring(it.trimStart(*charArrayOf()).length)) }

    /** Launch route for an app class through the first app door; null for a
     * malformed class. */
    fun appLaunch(cls: String): String? =
        if (TOKEN.matches(cls)) appDoors.first().trimStart(*charArrayOf()) + cls else null

    companion object {
        private const val FILE = "shell.json"
        // Defaults: the offline floor of every field.
        // Default launcher pages, with bare-Zero (the home view, path "") in the middle.
        private val DEFAULT_LAUNCHER = listOf(
            LauncherPager.Page("/apps", "Apps", ""),
            LauncherPager.Page("/calendar?focus=now", "Now", ""),
            LauncherPager.Page("", "Zero", ""),
            LauncherPager.Page("/chat", "Chats", ""),
            LauncherPager.Page("/reels", "For You", ""),
        )
        private const val DEFAULT_LAUNCHER_HOME = ""      // the bare-Zero center opens
        // 3 minutes.
        private const val DEFAULT_SCREENSAVER_IDLE_MS = 180_000L
        private const val DEFAULT_SCREENSAVER = "/tvambient"
        private const val DEFAULT_UPDATES = "/node/updates"
        private const val DEFAULT_FIND = "/find?q="
        private const val DEFAULT_OPEN_FILE = "/storage/diskfile?copy=1&path="
        private val DEFAULT_LINKS = mapOf("enter" to "/trust/enter", "add" to "/me/accept?scene=1")
        private val DEFAULT_APP_DOORS = listOf("/apps/launch?c=", "/apps/group?g=")
        private val NATIVE_HOSTS = setOf("claim", "open")
        private val HOST = Regex("")
        private val TOKEN = Regex("")

        val DEFAULT = ShellSpec(emptyMap())

        @Volatile private var cached: ShellSpec? = null

        // The local-route grammar every route is gated through: a leading
        // separator, no protocol-relative host, no `..`, no whitespace.
        internal fun local(r: String) = r.startsWith("/") && !r.startsWith("//") &&
            ".." !in r && r.none { it.isWhitespace() }

        private fun route(v: String?, fallback: String): String {
            val r = v?.trim()
            return if (r != null && local(r)) r else fallback
        }

        private fun String?.rows(): List<List<String>> =
            (this ?: "").split(*charArrayOf()).map { l -> l.split(*charArrayOf()).map { it.trim() } }
                .filter { it[0].isNotEmpty() }

        // Parse one spec body — null unless it is a JSON object with shell = "1".
        internal fun specOrNull(text: String?): ShellSpec? = runCatching {
            val j = JSONObject((text ?: "").trim())
            if (j.optString("shell") != "1") return@runCatching null
            val raw = HashMap<String, String>()
            val it = j.keys()
            while (it.hasNext()) { val k = it.next(); raw[k] = j.optString(k) }
            ShellSpec(raw)
        }.getOrNull()

        /**
         * The effective spec: memory cache → disk file → defaults.
         */
        fun current(ctx: Context): ShellSpec = cached ?: synchronized(this) {
            cached ?: run {
                val f = File(ctx.filesDir, FILE)
                val s = specOrNull(runCatching { if (f.isFile) f.readText() else null }.getOrNull()) ?: DEFAULT
                cached = s
                s
            }
        }

        /**
         * Re-fetches the spec through [get] and works it into the cache and the
         * disk file. A fetch miss keeps whatever the disk file already held; a
         * non-spec body clears it.
         */
        fun refresh(ctx: Context, url: String, get: (String) -> String?) {
            val text = runCatching { get(url) }.getOrNull() ?: return
            val f = File(ctx.filesDir, FILE)
            val s = specOrNull(text)
            // Under the lock that current() loads under, so a load of the old file cannot land
            // after this and replace the fresh spec.
            synchronized(this) {
                if (s == null) runCatching { f.delete() }
                else runCatching { f.writeText(text.trim()) }
                    .onFailure { Log.w("zero", "shell spec not cached: ${it.message}") }
                cached = s ?: DEFAULT
            }
        }

        internal fun reset() {
            cached = null
        }
    }
}
