package com.cyvalin.zero

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs

/**
 * Edge, corner and lane gestures configured through the page's props, plus
 * the saved last route and the trail of recent visits.
 */
object Gestures {

    /** Preference key (and prefix) of the saved routes. */
    const val MAIN = "last_route"
    const val TRAIL = "trail"

    /** Most visits kept in the trail. */
    const val TRAIL_MAX = 30

    val ZONES = listOf(
        "swipe_back", "swipe_next", "edge_left", "edge_right",
        "edge_top", "edge_bottom", "corner_tl", "corner_tr", "corner_bl", "corner_br",
        "bottom_1", "bottom_2", "bottom_3", "bottom_4", "bottom_5",
    )
    val LANES = listOf("bottom_1", "bottom_2", "bottom_3", "bottom_4", "bottom_5")
    val SIDES = listOf("left", "right", "top", "bottom")

    /** Side of an indexed slot key (`left_1`..`left_8`, `right_1`..`right_8`,
     * `top_1`..`top_5`, `bottom_1`..`bottom_5`), or null for any other key. */
    fun slotSide(zone: String): String? {
        for (side in SIDES) {
            if (!zone.startsWith("${side}_")) continue
            val n = zone.substringAfter('_').toIntOrNull() ?: continue
            if (n !in 1..(if (side == "left" || side == "right") 8 else 5)) continue
            return side
        }
        return null
    }

    /** Edge zone a slot belongs to; any other zone is returned unchanged. */
    fun edge(zone: String): String = slotSide(zone)?.let { "edge_$it" } ?: zone

    /** Whether [zone] is one of the bottom lanes. */
    fun isLane(zone: String): Boolean = zone.startsWith("bottom_")

    /** 1-based lane (of five) under [x], measured across the width left
     * between the insets and clamped to the lane range. */
    fun laneAt(x: Float, w: Int, insL: Int = 0, insR: Int = 0): Int =
        (((x - insL) / (w - insL - insR).coerceAtLeast(1) * 5f).toInt() + 1).coerceIn(1, 5)
    fun laneCentre(n: Int, w: Int): Float = w * (n.coerceIn(1, 5) - .5f) / 5f

    data class Style(
        val pullAnywhere: Boolean = false,
        val bandDp: Int = 20,
        val blur: Boolean = true,
        val hub: Boolean = true,
        val verbs: Boolean = true,
        val motion: String = "spring",
        val sizePct: Int = 80,
        val widthPct: Int = 88,
        val radiusDp: Int = 28,
        val topMenu: Boolean = true,
        val bottomMenu: Boolean = true,
        val leftSlots: Int = 1,
        val rightSlots: Int = 1,
        val topSlots: Int = 1,
        val bottomSlots: Int = 5,
        /** True once `bottom_slots` was given with a number. */
        val bottomSlotsConfigured: Boolean = false,
        val popup: Boolean = false,
        val refresh: Boolean = false,
    ) {
        fun slots(side: String): Int = when (side) {
            "left" -> leftSlots
            "right" -> rightSlots
            "top" -> topSlots
            "bottom" -> bottomSlots
            else -> 0
        }
    }

    /**
     * Parses the `g_style` payload of `key:value` fields. Unknown, malformed
     * or out-of-range fields keep their defaults.
     */
    fun parseStyle(raw: String?): Style {
        var style = Style()
        for (part in (raw ?: "").trim().split(Regex(""))) {
            val colon = part.indexOf(':')
            if (colon <= 0) continue
            val key = part.substring(0, colon).lowercase()
            val value = part.substring(colon + 1).lowercase()
            // Flag values count as on only when empty, `1` or `yes`.
            val presentFlag = value.isEmpty() || value == "1" || value == "yes"
            fun number(min: Int, max: Int, current: Int): Int =
                value.toIntOrNull()?.coerceIn(min, max) ?: current
            style = when (key) {
                "pull" -> style.copy(pullAnywhere = value != "edge" && value != "off")
                "band" -> style.copy(bandDp = number(8, 48, style.bandDp))
                "blur" -> style.copy(blur = presentFlag)
                "" -> style.copy(hub = presentFlag)
                "verbs" -> style.copy(verbs = presentFlag)
                "motion" -> style.copy(motion = if (value == "calm" || value == "none") value else "spring")
                "size" -> style.copy(sizePct = number(40, 95, style.sizePct))
                "width" -> style.copy(widthPct = number(50, 100, style.widthPct))
                "radius" -> style.copy(radiusDp = number(0, 40, style.radiusDp))
                "top" -> style.copy(topMenu = if (value == "edge" || value == "menu") value == "menu" else style.topMenu)
                "bottom" -> style.copy(bottomMenu = if (value == "edge" || value == "menu") value == "menu" else style.bottomMenu)
                "left_slots" -> style.copy(leftSlots = number(0, 8, style.leftSlots))
                "right_slots" -> style.copy(rightSlots = number(0, 8, style.rightSlots))
                "top_slots" -> style.copy(topSlots = number(0, 5, style.topSlots))
                "bottom_slots" -> if (value.toIntOrNull() == null) style else style.copy(
                    bottomSlots = number(0, 5, style.bottomSlots),
                    bottomSlotsConfigured = true,
                )
                "popup" -> style.copy(popup = if (value == "direct" || value == "menu") value == "menu" else style.popup)
                "refresh" -> style.copy(refresh = presentFlag)
                else -> style
            }
        }
        return style
    }

    /**
     * When [candidate] is already the current (or origin) binding, cycle to
     * the next drawer entry on the same side. Corners, an unknown current
     * value, or a single-entry drawer keep the candidate.
     */
    fun replacement(
        config: Config,
        current: String?,
        candidate: String,
        origin: String? = current,
    ): String {
        if (current != candidate && origin != candidate) return candidate
        if (candidate.startsWith("corner_")) return candidate
        val drawers = config.drawers(drawerSide(candidate))
        val index = drawers.indexOfFirst { it.key == current }.takeIf { it >= 0 }
            ?: return candidate
        return if (drawers.size > 1) {
            drawers[(index + 1) % drawers.size].key
        } else {
            candidate
        }
    }

    /** Drawer group of a zone: `corners` for corners, otherwise its side. */
    fun drawerSide(zone: String): String =
        if (zone.startsWith("corner_")) "corners" else edge(zone).removePrefix("edge_")

    fun parse(props: JSONObject?): Config? {
        // `gestures=1` arms the whole configuration.
        if (props == null || props.optString("gestures") != "1") return null
        val zones = mutableMapOf<String, Zone>()
        for (z in ZONES) {
            val v = props.optString("" + z)
            val parsed = parseZone(z, v)
            if (parsed != null) zones[z] = parsed
        }
        // g_sides adds indexed side slots as `{key,label,href}` entries; a
        // later entry for the same key replaces an earlier one.
        val sideEntries = runCatching {
            JSONArray(props.optString("g_sides", "[]"))
        }.getOrNull()
        if (sideEntries != null) {
            for (i in 0 until sideEntries.length()) {
                val item = sideEntries.optJSONObject(i) ?: continue
                val key = item.optString("key")
                val href = item.optString("href")
                if (slotSide(key) == null || href.isBlank()) continue
                val label = item.optString("label").ifEmpty { defaultLabel(key) }
                zones[key] = Zone(key, label, href)
            }
        }
        val hint = props.optString("g_hint") == "1"
        val peek = props.optString("g_peek") == "1"
        val style = parseStyle(props.optString("g_style"))
        // g_refresh is kept only as a same-origin path without backslashes or
        // control characters; anything else becomes "".
        val refresh = props.optString("g_refresh").let {
            if (!it.startsWith("/") || it.startsWith("//") ||
                it.any { c -> c.isISOControl() } || it.contains('\\')
            ) ""
            else it
        }
        return Config(zones, peek, hint, style, refresh)
    }

    /** Parse one zone value `label|/route` or a bare `/route` (label defaulted). */
    fun parseZone(key: String, raw: String): Zone? {
        val v = raw.trim()
        if (v.isEmpty() || v.equals("off", ignoreCase = true)) return null
        val bar = v.indexOf('|')
        val label = if (bar >= 0) v.substring(0, bar).trim() else ""
        val href = v.substring(if (bar >= 0) bar + 1 else 0).substringBefore('|').trim()
        if (href.isEmpty()) return null
        return Zone(key, label.ifEmpty { defaultLabel(key) }, href)
    }

    fun defaultLabel(key: String): String = when (key) {
        "swipe_back" -> "Back"
        "swipe_next" -> "Next"
        "edge_top" -> "Now"
        "edge_bottom" -> "Say"
        "edge_left" -> "Trail"
        "edge_right" -> "Actions"
        "compass" -> "Gestures"
        "bottom_1", "bottom_2", "bottom_3", "bottom_4", "bottom_5" -> "Lane ${key.removePrefix("bottom_")}"
        else -> "Open"
    }

    /**
     * Substitute the URL-encoded [here] and [item] for the `{here}` and
     * `{item}` tokens in a mapped route.
     */
    fun expand(href: String, here: String, item: String = ""): String {
        var out = href
        if (out.contains("{here}")) {
            out = out.replace("{here}", URLEncoder.encode(here, "UTF-8"))
        }
        if (out.contains("{item}")) {
            out = out.replace("{item}", URLEncoder.encode(item, "UTF-8"))
        }
        return out
    }

    /** Whether [href] opens in the panel: a same-origin path or `trail:list`. */
    fun showsPanel(href: String): Boolean =
        (href.startsWith("/") && !href.startsWith("//")) || href == "trail:list"

    /**
     * Zone where a touch at ([x], [y]) starts, inside the insets. With [lanes]
     * the bottom band is split into lanes; otherwise [corner]-sized corner
     * squares win over the [band]-wide edges.
     */
    fun startZone(
        x: Float, y: Float, w: Int, h: Int, band: Float, corner: Float,
        insL: Int = 0, insT: Int = 0, insR: Int = 0, insB: Int = 0, lanes: Boolean = false,
    ): String? {
        if (w <= 0 || h <= 0 || x - insL < 0 || y - insT < 0 ||
            w - insR - x < 0 || h - insB - y < 0
        ) return null
        val dl = x - insL
        val dr = w - insR - x
        val dt = y - insT
        val db = h - insB - y
        val nl = dl < corner
        val nr = dr < corner
        val nt = dt < corner
        val nb = db < corner
        if (lanes && db < band) return "bottom_${laneAt(x, w, insL, insR)}"
        if (nt && nl) return "corner_tl"
        if (nt && nr) return "corner_tr"
        if (nb && nl) return "corner_bl"
        if (nb && nr) return "corner_br"
        if (dl < band) return "edge_left"
        if (dr < band) return "edge_right"
        if (dt < band) return "edge_top"
        if (db < band) return "edge_bottom"
        return null
    }

    /** Padding zone for a point — a 15 % corner, else the 12 % edge it sits on. */
    fun padZone(x: Float, y: Float, w: Int, h: Int): String? {
        if (w <= 0 || h <= 0) return null
        val cx = w * .15f
        val cy = h * .15f
        val nearLeft = x < cx
        val nearRight = x > w - cx
        val nearTop = y < cy
        val nearBottom = y > h - cy
        return when {
            nearTop && nearLeft -> "corner_tl"
            nearTop && nearRight -> "corner_tr"
            nearBottom && nearLeft -> "corner_bl"
            nearBottom && nearRight -> "corner_br"
            x < w * .12f -> "edge_left"
            x > w - w * .12f -> "edge_right"
            y < h * .12f -> "edge_top"
            y > h - h * .12f -> "edge_bottom"
            else -> null
        }
    }

    /**
     * A pad stroke from ([x], [y]) moving by ([dx], [dy]): an inward corner
     * stroke, or an inward edge pull with its 0..1 position along that edge.
     */
    fun padPull(x: Float, y: Float, w: Int, h: Int, dx: Float, dy: Float): Pair<String, Float>? {
        val base = padZone(x, y, w, h) ?: return null
        if (base.startsWith("corner_") && isInward(base, dx, dy)) return base to 0f
        val side = when {
            x < w * .15f && dx > abs(dy) -> "left"
            x > w * .85f && -dx > abs(dy) -> "right"
            y < h * .15f && dy > abs(dx) -> "top"
            y > h * .85f && -dy > abs(dx) -> "bottom"
            else -> return null
        }
        val axis = if (side == "left" || side == "right") y / h else x / w
        return "edge_$side" to axis.coerceIn(0f, 1f)
    }

    /**
     * Zone a remote stroke runs: `compass` only with the hint on; an edge with
     * a [position] resolves to that side's slot; otherwise a zone that is on.
     */
    fun remoteZone(cfg: Config, zone: String, position: Float? = null): String? {
        if (zone == "compass") return zone.takeIf { cfg.hint }
        if (position != null) {
            if (position.isFinite() && position in 0f..1f && zone.startsWith("edge_")) {
                val side = zone.removePrefix("edge_")
                val count = cfg.style.slots(side)
                if (count == 0) return null
                return cfg.slot(side, ((position * count).toInt()).coerceAtMost(count - 1) + 1)
            }
            return null
        }
        return zone.takeIf { cfg.on(it) != null }
    }

    /**
     * The pair of numeric codes the pad sends for [zone]; on an edge the first
     * code carries the slot picked by [position].
     */
    fun padChord(zone: String, position: Float = 0f): Pair<Int, Int>? {
        val verb = when (zone.removePrefix("edge_")) {
            "right" -> 3
            "left" -> 5
            "top" -> 6
            "bottom" -> 7
            else -> 0
        }
        if (verb != 0) {
            val count = if (zone.removePrefix("edge_") == "left" || zone.removePrefix("edge_") == "right") 8 else 5
            val slot = (position.coerceIn(0f, 1f) * count).toInt().coerceAtMost(count - 1)
            return 58 + slot to verb
        }
        return when (zone) {
            "corner_tl" -> 30 to 5
            "corner_tr" -> 31 to 5
            "corner_bl" -> 32 to 5
            "corner_br" -> 33 to 5
            "swipe_back" -> 80 to 4
            "swipe_next" -> 79 to 4
            "compass" -> 101 to 0
            else -> null
        }
    }

    /**
     * Signed move into [zone]: along the edge's normal, or along the diagonal
     * for a corner; negative when moving away, 0 for other zones.
     */
    fun inward(zone: String, dx: Float, dy: Float): Float = when (edge(zone)) {
        "edge_left" -> dx
        "edge_right" -> -dx
        "edge_top" -> dy
        "edge_bottom", "bottom_1", "bottom_2", "bottom_3", "bottom_4", "bottom_5" -> -dy
        "corner_tl" -> (dx + dy) * .7071f
        "corner_tr" -> (-dx + dy) * .7071f
        "corner_bl" -> (dx + -dy) * .7071f
        "corner_br" -> (-dx + -dy) * .7071f
        else -> 0f
    }

    /**
     * Whether a move is a stroke into [zone]. An edge needs the inward move to
     * at least match the cross axis; a corner needs both axes positive and
     * within a factor of two of each other.
     */
    fun isInward(zone: String, dx: Float, dy: Float): Boolean {
        val signed = inward(zone, dx, dy)
        if (signed <= 0f) return false
        if (!zone.startsWith("corner_")) {
            return signed >= if (edge(zone) == "edge_left" || edge(zone) == "edge_right") abs(dy) else abs(dx)
        }
        val horizontal = if (zone.endsWith("")) dx else -dx
        val vertical = if (zone[7] == 't') dy else -dy
        return horizontal > 0f && vertical > 0f && minOf(horizontal, vertical) >= 0.5f * maxOf(horizontal, vertical)
    }

    /** A stored route must be a same-origin path: `//host`, `..`, backslashes,
     * whitespace and control characters all fail. */
    fun validRoute(r: String?): Boolean {
        if (r == null || r.length !in 1..2048 || !r.startsWith("/") || r.startsWith("//")) return false
        if (r.contains("..") || r.contains('\\')) return false
        return r.none { it.isWhitespace() || it.isISOControl() }
    }

    /** Preference key of the route saved for app class [cls]. */
    fun appSlot(cls: String): String =
        "last_route_app_" + cls.filter { it.isLetterOrDigit() || it in "_.-" }.take(96)

    /** Whether [route]'s first path segment names [cls]. */
    fun ownedBy(route: String, cls: String): Boolean {
        if (cls.isEmpty() || !validRoute(route)) return false
        return route.trimStart(*charArrayOf())
            .substringBefore('?').substringBefore('#').substringBefore('/') == cls
    }

    /** Milliseconds for a duration like `90m`, `2h` or `1.5d`; a bare number
     * counts hours. Null when malformed or negative. */
    fun duration(s: String): Long? {
        val text = s.trim().lowercase(Locale.ROOT)
        val last = text.lastOrNull() ?: return null
        val (number, unit) = when (last) {
            'd' -> text.dropLast(1) to 86_400_000L
            'h' -> text.dropLast(1) to 3_600_000L
            'm' -> text.dropLast(1) to 60_000L
            else -> text to 3_600_000L
        }
        val value = number.trim().toDoubleOrNull() ?: return null
        if (value < 0.0) return null
        return (value * unit).toLong()
    }

    /**
     * Route to resume under [policy]: `never`, `parent` (the saved parent
     * route), `within:<duration>` (only if saved recently enough), or the
     * route itself.
     */
    fun resumeTarget(route: String?, at: Long, policy: String, parent: String, now: Long): String? {
        if (!validRoute(route)) return null
        val mode = policy.trim().lowercase(Locale.ROOT)
        if (mode == "never") return null
        if (mode == "parent") {
            val up = parent.trim()
            return up.takeIf { validRoute(it) }
        }
        if (mode.startsWith("within:")) {
            val limit = duration(mode.removePrefix("within:")) ?: return null
            if (at > 0L) {
                val age = now - at
                if (age in 0L..limit) return route
            }
            return null
        }
        return route
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("zero", Context.MODE_PRIVATE)

    fun saveRoute(ctx: Context, slot: String, s: Shown, sync: Boolean = false) {
        if (!validRoute(s.route)) return
        val editor = prefs(ctx).edit()
            .putString(slot, s.route)
            .putLong(slot + "", System.currentTimeMillis())
            .putString(slot + "_resume", s.resume)
            .putString(slot + "_parent", s.resumeParent)
        if (sync) editor.commit() else editor.apply()
    }

    fun restoreRoute(ctx: Context, slot: String, now: Long = System.currentTimeMillis()): String? {
        val preferences = prefs(ctx)
        val route = preferences.getString(slot, null)
        val at = preferences.getLong(slot + "", 0L)
        val resume = preferences.getString(slot + "_resume", "") ?: ""
        val parent = preferences.getString(slot + "_parent", "") ?: ""
        return resumeTarget(route, at, resume, parent, now)
    }

    /** Drops every saved route and the trail. */
    fun forget(ctx: Context) {
        val preferences = prefs(ctx)
        val editor = preferences.edit()
        val keys = preferences.all.keys.filter { it.startsWith(MAIN) || it == TRAIL }
        for (key in keys) editor.remove(key)
        editor.commit()
    }

    /** Navigable items of a listing (same-origin, not external, not POST),
     * deduplicated and capped; null when fewer than two remain. */
    fun runOf(kids: JSONArray?): List<RunItem>? {
        if (kids == null) return null
        val list = ArrayList<RunItem>()
        val seen = HashSet<String>()
        for (i in 0 until kids.length()) {
            val item = kids.optJSONObject(i) ?: continue
            if (item.optString("type") != "item") continue
            val props = item.optJSONObject("props")
            // A prop is read from `props` first, then from the item itself.
            fun prop(name: String): String = (props?.optString(name) ?: "").ifEmpty { item.optString(name) }
            val href = prop("action")
            if (validRoute(href) && prop("external") != "1" && !prop("method").equals("post", ignoreCase = true)) {
                if (seen.add(href)) list.add(RunItem(href, prop("title").take(80)))
                if (list.size >= 200) break
            }
        }
        return if (list.size >= 2) list else null
    }

    data class RunItem(val href: String, val title: String)

    fun runStep(run: List<RunItem>?, route: String?, dir: Int): RunItem? {
        if (run == null || route == null) return null
        val index = run.indexOfFirst { it.href == route }
        return if (index < 0) null else run.getOrNull(index + dir)
    }

    /** Puts [v] first, dropping older visits to the same path. */
    fun pushTrail(trail: List<Visit>, v: Visit): List<Visit> =
        (listOf(v) + trail.filter { it.path != v.path }).take(TRAIL_MAX)

    fun readTrail(ctx: Context): List<Visit> = decodeTrail(prefs(ctx).getString(TRAIL, null))

    fun decodeTrail(raw: String?): List<Visit> {
        if (raw.isNullOrBlank()) return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val list = ArrayList<Visit>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val path = item.optString("")
            if (!validRoute(path)) continue
            list.add(Visit(path, item.optString(""), item.optLong(""), item.optString(""), item.optString("")))
        }
        return list.take(TRAIL_MAX)
    }

    @Throws(JSONException::class)
    fun encodeTrail(trail: List<Visit>): String {
        val array = JSONArray()
        for (visit in trail) {
            val item = JSONObject().put("", visit.path).put("", visit.title).put("", visit.at)
            if (visit.app.isNotEmpty()) item.put("", visit.app)
            if (visit.icon.isNotEmpty()) item.put("", visit.icon)
            array.put(item)
        }
        return array.toString()
    }

    @Throws(JSONException::class)
    fun recordVisit(ctx: Context, path: String, title: String, app: String = "", icon: String = "") {
        if (!validRoute(path)) return
        val trail = pushTrail(
            readTrail(ctx),
            Visit(path, title.take(120), System.currentTimeMillis(), app.take(96), icon.take(16)),
        )
        prefs(ctx).edit().putString(TRAIL, encodeTrail(trail)).apply()
    }

    /** Title of a visit, else its capitalised first path segment, else `Home`. */
    fun visitName(v: Visit): String {
        if (v.title.isNotBlank()) return v.title
        val name = v.path.trimStart(*charArrayOf())
            .substringBefore('?').substringBefore('#').substringBefore('/')
        if (name.isEmpty()) return "Home"
        return name.replaceFirstChar { it.uppercase() }
    }

    fun ago(at: Long, now: Long = System.currentTimeMillis()): String {
        val seconds = ((now - at) / 1000L).coerceAtLeast(0L)
        return when {
            seconds < 60L -> "now"
            seconds < 3600L -> "${seconds / 60}"
            seconds < 86400L -> "${seconds / 3600}"
            else -> "${seconds / 86400}"
        }
    }

    data class Config(
        val zones: Map<String, Zone>,
        val peek: Boolean,
        val hint: Boolean,
        val style: Style = Style(),
        val refreshAction: String = "",
    ) {
        /** Zone bound to [key], unless its side has no slots or the slot
         * number exceeds the side's slot count. */
        fun on(key: String): Zone? {
            val slotSide = Gestures.slotSide(key)
            val edgeSide = key.removePrefix("edge_").takeIf {
                key.startsWith("edge_") && it in Gestures.SIDES
            }
            if ((slotSide ?: edgeSide)?.let(style::slots) == 0) return null
            if (slotSide != null && key.substringAfter('_').toInt() > style.slots(slotSide)) return null
            return zones[key]
        }

        /** Key that runs slot [n] on [side]: the slot itself, else the side's edge zone. */
        fun slot(side: String, n: Int): String? {
            if (n !in 1..style.slots(side)) return null
            val key = "${side}_$n"
            return key.takeIf { on(it) != null }
                ?: "edge_$side".takeIf { on(it) != null }
        }

        /** Drawer targets (side slots, then corners) without `compass:` links,
         * optionally only those of one [side]. */
        fun drawers(side: String? = null): List<Zone> =
            (Gestures.SIDES.flatMap { name ->
                (1..style.slots(name)).mapNotNull { slot(name, it) }
            } + listOf("corner_tl", "corner_tr", "corner_bl", "corner_br"))
                .distinct()
                .mapNotNull(::on)
                .filterNot { it.href.startsWith("compass:") || (side != null && Gestures.drawerSide(it.key) != side) }
    }

    /** Adds `embed=1` to [route]'s query, before any fragment, unless the
     * query already sets `chrome` or `embed`. */
    fun focused(route: String): String {
        val fragment = route.indexOf('#').takeIf { it >= 0 }
        val path = fragment?.let { route.substring(0, it) } ?: route
        val suffix = fragment?.let { route.substring(it) }.orEmpty()
        val explicitShell = Regex("""[?&](chrome|embed)=""").containsMatchIn(path)
        return if (explicitShell) route else "$path${if ('?' in path) "&" else "?"}embed=1$suffix"
    }

    data class Shown(val route: String, val title: String, val resume: String, val resumeParent: String)

    data class Visit(
        val path: String,
        val title: String,
        val at: Long,
        val app: String = "",
        val icon: String = "",
    )

    data class Zone(val key: String, val label: String, val href: String)
}
