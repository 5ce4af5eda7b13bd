/*
 * Draws launcher art for apps and groups, and manages custom SVG art fetched from a local HTTP
 * endpoint. Bytes of an id's SHA-256 pick one of eight gradient sets, which both the emoji tile
 * and the folder mosaic use. Fetched SVG goes into an in-memory map and a per-app file under
 * filesDir/appart. Rendered bitmaps sit in an LRU keyed by art key plus size, and any change to a
 * fetched SVG clears all of them. artInto, artLater and refreshPinned fetch on background threads
 * and post results to the main thread, while fetchIfStale throttles refetches through the shared
 * fetchedAt timestamps.
 */
package com.cyvalin.zero

import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import android.webkit.CookieManager
import android.widget.ImageView
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Zero's own launcher art for the native side (home pages, group folders,
 * pinned shortcuts): a deterministic gradient tile with the app's emoji and a
 * corner mark, or the SVG art the node serves at /brand/appicon, cached per
 * app in filesDir/appart/ and rendered with IconSvg. No network / no file /
 * unrenderable SVG → the emoji tile.
 */
object AppArt {

    /**
     * Pixel size for maskable shortcut art in iconFor and refreshPinned; the emoji fallback in
     * iconFor still uses bitmap's default size of 216.
     */
    const val SHORTCUT_PX = 288

    /** One gradient set per hue bucket. */
    private val hues = arrayOf(
        intArrayOf(0xFF2B2B2B.toInt(), 0xFF5A5A5A.toInt(), 0xFF111111.toInt(), 0xFFE6E6E6.toInt()),
        intArrayOf(0xFF5C6B23.toInt(), 0xFF84933F.toInt(), 0xFF1B2008.toInt(), 0xFFE3EBC0.toInt()),
        intArrayOf(0xFF087F8C.toInt(), 0xFF2AA8B3.toInt(), 0xFF06262B.toInt(), 0xFFB6ECF1.toInt()),
        intArrayOf(0xFFB54C7B.toInt(), 0xFFD7729F.toInt(), 0xFF331224.toInt(), 0xFFFFD0E3.toInt()),
        intArrayOf(0xFFB85C24.toInt(), 0xFFDD8A4A.toInt(), 0xFF2F1707.toInt(), 0xFFFFD8B8.toInt()),
        intArrayOf(0xFF26734D.toInt(), 0xFF47A072.toInt(), 0xFF0A2417.toInt(), 0xFFBFEED3.toInt()),
        intArrayOf(0xFFC2410C.toInt(), 0xFFE8713A.toInt(), 0xFF331103.toInt(), 0xFFFFD1BD.toInt()),
        intArrayOf(0xFF7A5A3A.toInt(), 0xFFA17D57.toInt(), 0xFF221810.toInt(), 0xFFF0DFC8.toInt()),
    )

    /**
     * Takes the high nibble of the first digest byte and reduces it modulo 8, so each set is
     * reached by two nibble values and an id always maps to the same set. The `and 0xF` discards
     * sign extension: byte 0xA3 becomes -93, shifts to 0xFFFFFFFA, masks to 10, and 10 % 8 picks
     * set 2.
     */
    fun hue(app: String): IntArray {
        val d = MessageDigest.getInstance("SHA-256").digest(app.toByteArray())
        return hues[((d[0].toInt() shr 4) and 0xF) % 8]
    }

    /**
     * This is the first colour of the app's set, the same colour bitmap uses at the bottom of its
     * gradient.
     */
    fun accent(app: String): Int = hue(app)[0]

    fun bitmap(app: String, raw: String, size: Int = 216): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val h = hue(app)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The vertical gradient runs from set index 1 at the top to index 0 at the bottom.
        p.shader = LinearGradient(0f, 0f, 0f, size.toFloat(), h[1], h[0], Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, size.toFloat(), size.toFloat(), p)

        // Blank or whitespace-only input falls back to a fixed glyph; take(8) counts UTF-16 code
        // units, not visible characters.
        val glyph = raw.trim().ifEmpty { "\uD83E\uDDE9" }.take(8)
        // The same Paint is reused, so the gradient shader must be cleared or the text would be
        // filled with it.
        p.shader = null; p.isFakeBoldText = false
        p.textAlign = Paint.Align.CENTER; p.textSize = size * 0.46f
        p.typeface = Typeface.DEFAULT; p.color = Color.WHITE
        val tb = Rect(); p.getTextBounds(glyph, 0, glyph.length, tb)
        // getTextBounds measures relative to the baseline, so subtracting exactCenterY centres the
        // glyph's ink on the tile; with bounds from -80 to 20 at size 216 the baseline lands at
        // 108 + 30 = 138.
        c.drawText(glyph, size / 2f, size / 2f - tb.exactCenterY(), p)

        // boundary mark: white disc with a dark ring over it, bottom-right
        val cx = size * 0.72f; val cy = size * 0.72f; val or = size * 0.115f
        // At size 216 the disc is centred at (155.52, 155.52) with a radius of 24.84.
        p.color = Color.WHITE
        c.drawCircle(cx, cy, or, p)
        // The ring is scaled so that its 48-unit path height becomes 1.35 times the disc radius,
        // about 33.5 px at size 216.
        val ir = or * 1.35f
        // Two closed loops around (54, 54): the outer one spans x 34–74 and y 30–78, the inner one
        // x 44–64 and y 40–68. EVEN_ODD filling cuts the inner loop out, leaving a ring.
        val dot = Path().apply {
            moveTo(54f, 30f)
            cubicTo(42f, 30f, 34f, 40f, 34f, 54f)
            cubicTo(34f, 68f, 42f, 78f, 54f, 78f)
            cubicTo(66f, 78f, 74f, 68f, 74f, 54f)
            cubicTo(74f, 40f, 66f, 30f, 54f, 30f)
            close()
            moveTo(54f, 40f)
            cubicTo(61f, 40f, 64f, 47f, 64f, 54f)
            cubicTo(64f, 61f, 61f, 68f, 54f, 68f)
            cubicTo(47f, 68f, 44f, 61f, 44f, 54f)
            cubicTo(44f, 47f, 47f, 40f, 54f, 40f)
            close()
            fillType = Path.FillType.EVEN_ODD
        }
        // Scales by ir/48, then translates so the path point (54, 54) lands exactly on (cx, cy),
        // because 54·s + cx − 54·s = cx.
        val m = Matrix().apply {
            setScale(ir / 48f, ir / 48f)
            postTranslate(cx - 54f * (ir / 48f), cy - 54f * (ir / 48f))
        }
        dot.transform(m)
        p.color = 0xFF0B0D12.toInt()
        c.drawPath(dot, p)
        return bmp
    }

    /** Group identity tile: a 2x2 mosaic of the members' hue tiles, with a
     *  +N cell when there are more than four members and neutral cells for
     *  empty slots. */
    fun folderBitmap(gid: String, members: List<String>, size: Int = 216): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The "group:" prefix gives the folder background its own hash input, separate from any
        // app id.
        val h = hue("group:$gid")
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = LinearGradient(0f, 0f, 0f, size.toFloat(), h[1], h[0], Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, size.toFloat(), size.toFloat(), p)
        // The frame is inset 18% on every side; at size 216 it spans 38.88 to 177.12, a width of
        // 138.24.
        val box = RectF(size * 0.18f, size * 0.18f, size - size * 0.18f, size - size * 0.18f)
        val radius = size * 0.11f
        val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x30FFFFFF }
        c.drawRoundRect(box, radius, radius, frame)

        val gap = size * 0.022f
        val cell = size * 0.026f
        // At size 216, gap is 4.752 and cell is 5.616, so each tile is (138.24 − 9.504 − 5.616) /
        // 2 = 61.56. Two tiles plus the cell spacing leave a margin of one gap on each side.
        val tile = (box.width() - gap * 2 - cell) / 2f
        // With more than four members, three tiles are shown and the fourth cell counts the rest:
        // 6 members gives extra 3 and "+3". Exactly four members shows all four tiles with no
        // counter.
        val extra = if (members.size > 4) members.size - 3 else 0
        val preview = if (extra > 0) members.take(3) else members.take(4)
        repeat(4) { i ->
            val x = box.left + gap + (i % 2) * (tile + cell)
            val y = box.top + gap + (i / 2) * (tile + cell)
            val rect = RectF(x, y, x + tile, y + tile)
            val tileRadius = tile * 0.30f
            val member = preview.getOrNull(i)
            if (member != null) {
                val mh = hue(member)
                val mp = Paint(Paint.ANTI_ALIAS_FLAG)
                mp.shader = LinearGradient(rect.left, rect.top, rect.left, rect.bottom, mh[1], mh[0], Shader.TileMode.CLAMP)
                c.drawRoundRect(rect, tileRadius, tileRadius, mp)
            } else if (i == preview.size && extra > 0) {
                c.drawRoundRect(rect, tileRadius, tileRadius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x59000000 })
                val label = "+$extra"
                val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textAlign = Paint.Align.CENTER; textSize = tile * 0.40f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); color = Color.WHITE
                }
                val tb = Rect(); tp.getTextBounds(label, 0, label.length, tb)
                c.drawText(label, rect.centerX(), rect.centerY() - tb.exactCenterY(), tp)
            } else {
                // Slots left over when there are fewer than four members get a faint neutral fill;
                // with no members at all, all four cells do.
                c.drawRoundRect(rect, tileRadius, tileRadius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x24FFFFFF })
            }
        }
        return bmp
    }

    /**
     * Always the emoji tile at the default size 216; no custom art is consulted.
     */
    fun icon(app: String, raw: String): Icon = Icon.createWithAdaptiveBitmap(bitmap(app, raw))

    // ─── custom art (/brand/appicon on the node) ───────────────────────

    private val CLS = Regex("[A-Za-z0-9_.-]{1,96}")
    private val svgMem = ConcurrentHashMap<String, String>()  // cache key → raw SVG
    // cache key@size → rendered bitmap
    private val bmpMem = LruCache<String, Bitmap>(128)
    /**
     * Two daemon worker threads shared by freshArt, artLater and artInto, so at most two fetches
     * or renders from them run at once.
     */
    private val pool = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "zero-appart").apply { isDaemon = true }
    }
    /**
     * Used to post finished bitmaps back to the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written by fetchSvg on success and by fetchIfStale before every attempt, so failed attempts
     * also count against the refetch throttle.
     */
    private val fetchedAt = ConcurrentHashMap<String, Long>()  // cache key → last fetch ms
    /**
     * 10 minutes is 600,000 ms; the 6-hour refresh window below is 21,600,000 ms.
     */
    private const val ART_FRESH_MS = 10 * 60 * 1000L
    private const val ART_REFRESH_MS = 6 * 60 * 60 * 1000L

    /**
     * Plain and maskable art are kept apart: "notes" versus "notes.m", in both the caches and the
     * file names.
     */
    private fun artKey(app: String, maskable: Boolean) = if (maskable) "$app.m" else app

    /**
     * mkdirs runs on every call, so the directory is recreated if it was removed.
     */
    private fun artFile(ctx: Context, app: String, maskable: Boolean): File =
        File(File(ctx.filesDir, "appart").apply { mkdirs() }, "${artKey(app, maskable)}.svg")

    /** GET the rendered art SVG from the node. Blocking — call off the UI
     *  thread. Caches in memory + on disk. */
    fun fetchSvg(ctx: Context, app: String, maskable: Boolean): String? {
        // Ids must be 1–96 letters, digits, underscores, dots or hyphens before they are used in
        // the URL or as a file name.
        if (!CLS.matches(app)) return null
        return try {
            val port = Node.port(ctx)
            if (!Node.awaitPort(port, 1)) return null
            val url = "http://127.0.0.1:$port/brand/appicon" +
                "?app=${URLEncoder.encode(app, "UTF-8")}" +
                (if (maskable) "&maskable=1" else "")
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 3000; c.readTimeout = 6000
            // Attaches the WebView cookie for this URL when there is one; a lookup failure or an
            // empty cookie just omits the header.
            runCatching { CookieManager.getInstance().getCookie(url) }
                .getOrNull()?.takeIf { it.isNotEmpty() }?.let { c.setRequestProperty("Cookie", it) }
            // A non-2xx status returns null and leaves the caches and fetchedAt untouched.
            if (c.responseCode !in 200..299) { c.disconnect(); return null }
            val svg = c.inputStream.bufferedReader().use { it.readText() }
            // The body must start with "<svg" after leading whitespace and be at most 256,000
            // chars; otherwise null is returned and nothing is cached.
            if (!svg.trimStart().startsWith("<svg") || svg.length > 256_000) return null
            val key = artKey(app, maskable)
            fetchedAt[key] = System.currentTimeMillis()
            // A changed SVG for any one key clears every rendered bitmap for all apps and sizes,
            // because bmpMem cannot drop one app's entries. A first fetch with no prior memory
            // entry also counts as a change.
            if (svgMem[key] != svg) bmpMem.evictAll()
            svgMem[key] = svg
            // A failed disk write is ignored; memory still holds the new SVG.
            runCatching { artFile(ctx, app, maskable).writeText(svg) }
            svg
        } catch (_: Throwable) { null }
    }

    /** previously-fetched SVG (memory, else disk) for an app, or null. */
    private fun cachedSvg(ctx: Context, app: String, maskable: Boolean): String? {
        if (!CLS.matches(app)) return null
        val key = artKey(app, maskable)
        svgMem[key]?.let { return it }
        val f = artFile(ctx, app, maskable)
        // A missing or unreadable file gives null; a successful read fills memory so that later
        // calls skip the disk.
        val s = runCatching { if (f.exists()) f.readText() else null }.getOrNull() ?: return null
        svgMem[key] = s
        return s
    }

    /** Cached rendered artwork for `app` at `size`, or null when none is
     *  cached. */
    fun cachedArt(ctx: Context, app: String, size: Int, maskable: Boolean): Bitmap? {
        // The key looks like "notes.m@288" for maskable art at 288 px.
        val key = "${artKey(app, maskable)}@$size"
        bmpMem.get(key)?.let { return it }
        val svg = cachedSvg(ctx, app, maskable) ?: return null
        // A failed render is not cached, so an unrenderable SVG is parsed again on every call.
        return IconSvg.render(svg, size)?.also { bmpMem.put(key, it) }
    }

    /**
     * Fetch + render current artwork for one app. On the main thread the wait
     * is bounded by `waitMs`; without a fresh result it falls back to cached
     * artwork or null.
     */
    fun freshArt(ctx: Context, app: String, size: Int, maskable: Boolean, waitMs: Long = 700L): Bitmap? {
        val fresh = Callable<Bitmap?> {
            val svg = fetchSvg(ctx, app, maskable) ?: return@Callable null
            // Stores the bitmap under the same key cachedArt reads, so later cached lookups hit
            // memory.
            IconSvg.render(svg, size)?.also { bmpMem.put("${artKey(app, maskable)}@$size", it) }
        }
        // Off the main looper the fetch runs inline and may block for the full connect and read
        // timeouts. On the main thread it runs in the pool and the wait is capped at waitMs; after
        // a timeout the task keeps running and still fills the caches.
        val bounded = Looper.myLooper() != Looper.getMainLooper()
        val rendered = if (bounded) runCatching { fresh.call() }.getOrNull()
            else runCatching { pool.submit(fresh).get(waitMs, TimeUnit.MILLISECONDS) }.getOrNull()
        // Timeouts, errors and failed fetches all fall back to stored art, which may itself be
        // null.
        return rendered ?: cachedArt(ctx, app, size, maskable)
    }

    /** The cached custom art for `app`, else the emoji tile. */
    fun artBitmap(ctx: Context, app: String, raw: String, size: Int): Bitmap =
        cachedArt(ctx, app, size, false) ?: bitmap(app, raw, size)

    /** Refetches at most once per ART_FRESH_MS; returns the SVG only when it
     *  differs from what was cached before. */
    private fun fetchIfStale(ctx: Context, app: String, maskable: Boolean): String? {
        val key = artKey(app, maskable)
        // With no stamp yet the time since 0 is huge, so a key's first check always proceeds.
        if (System.currentTimeMillis() - (fetchedAt[key] ?: 0L) < ART_FRESH_MS) return null
        // Stamping before the fetch stops concurrent callers, and retries after a failure, from
        // fetching again within 10 minutes.
        fetchedAt[key] = System.currentTimeMillis()
        // The old SVG must be read before fetchSvg, because fetchSvg overwrites svgMem with the
        // new text.
        val old = svgMem[key] ?: cachedSvg(ctx, app, maskable)
        val svg = fetchSvg(ctx, app, maskable) ?: return null
        return if (svg == old) null else svg
    }

    /** Background refresh; `done` runs on the main thread only when the art
     *  changed. */
    fun artLater(ctx: Context, app: String, size: Int, maskable: Boolean, done: (Bitmap) -> Unit) {
        if (!CLS.matches(app)) return
        // The queued task holds the application context rather than the caller's context.
        val appCtx = ctx.applicationContext
        pool.execute {
            val svg = fetchIfStale(appCtx, app, maskable) ?: return@execute
            val bmp = IconSvg.render(svg, size) ?: return@execute
            bmpMem.put("${artKey(app, maskable)}@$size", bmp)
            main.post { done(bmp) }
        }
    }

    /** Shows the best art available now in `iv`, then updates it from the
     *  disk cache / node unless the view was rebound meanwhile. */
    fun artInto(iv: ImageView, app: String, raw: String, size: Int) {
        // The tag records which art key this view shows; show() compares against it, so a view
        // rebound to another app ignores late results. The WeakReference does not keep the view
        // alive.
        val appCtx = iv.context.applicationContext
        val key = "${artKey(app, false)}@$size"
        val ref = WeakReference(iv)
        iv.tag = key
        val hit = bmpMem.get(key)
        if (hit != null) {
            iv.setImageBitmap(hit)
        } else if (CLS.matches(app)) {
            // When an SVG is stored in memory or on disk the view is left unchanged here, so the
            // emoji tile is not drawn first only to be replaced by the cached art posted below.
            if (svgMem[artKey(app, false)] == null && !artFile(appCtx, app, false).exists()) {
                iv.setImageBitmap(bitmap(app, raw, size))
            }
        } else {
            iv.setImageBitmap(bitmap(app, raw, size))
        }
        // Ids failing the pattern get only the emoji tile and are never fetched.
        if (!CLS.matches(app)) return
        fun show(bmp: Bitmap) {
            val view = ref.get()
            if (view != null && view.tag == key) view.setImageBitmap(bmp)
        }
        pool.execute {
            // On a memory miss, the stored SVG is rendered off the UI thread. The emoji tile is
            // posted when there is no stored SVG or it fails to render.
            if (hit == null) {
                // Cached art is posted first, then fresh art only if the node's SVG changed. Stored
                // art that does not render gives the emoji tile instead.
                cachedArt(appCtx, app, size, false)?.let { cached -> main.post { show(cached) } }
                    ?: main.post { show(bitmap(app, raw, size)) }
            }
            // Then the node is asked for new art, subject to the 10-minute throttle, and the view
            // is updated only if the SVG changed.
            val svg = fetchIfStale(appCtx, app, false) ?: return@execute
            val bmp = IconSvg.render(svg, size) ?: return@execute
            bmpMem.put(key, bmp)
            main.post { show(bmp) }
        }
    }

    /**
     * With fresh set, this can block a main-thread caller for up to freshArt's 700 ms wait; it
     * uses maskable art at 288 px.
     */
    fun iconFor(ctx: Context, app: String, raw: String, fresh: Boolean = true): Icon {
        val art = if (fresh) freshArt(ctx, app, SHORTCUT_PX, true)
            else cachedArt(ctx, app, SHORTCUT_PX, true)
        return Icon.createWithAdaptiveBitmap(art ?: bitmap(app, raw))
    }

    // Pinned shortcuts never update themselves: redraw those whose art is not
    // yet stored (a failed fetch is retried after ART_REFRESH_MS), and every
    // ART_REFRESH_MS (or when forced) recheck all of them.
    private val refreshing = AtomicBoolean(false)
    private const val ART_TRY = "appart_t_"     // shortcut id → checked-at ms
    private const val ART_HASH = "appart_h_"    // shortcut id → hash + bytes
    private const val ART_AT = "appart_at"      // last full sweep
    /**
     * Icon updates are sent to ShortcutManager in groups of at most this many.
     */
    private const val ART_BATCH = 12

    fun refreshPinned(ctx: Context, force: Boolean = false) {
        val app = ctx.applicationContext
        val sm = app.getSystemService(ShortcutManager::class.java) ?: return
        val prefs = app.getSharedPreferences("zero", Context.MODE_PRIVATE)
        // Only shortcuts whose id starts with "zero-app-" are handled; any error reading pinned
        // shortcuts is treated as none pinned.
        val pinned = runCatching { sm.pinnedShortcuts.filter { it.id.startsWith("zero-app-") } }
            .getOrDefault(emptyList())
        if (pinned.isEmpty()) return
        val now = System.currentTimeMillis()
        // Pending means no hash has ever been stored, and no failed fetch happened in the last 6
        // hours.
        val todo = pinned.filter {
            !prefs.contains(ART_HASH + it.id) &&
                now - prefs.getLong(ART_TRY + it.id, 0L) > ART_REFRESH_MS
        }
        // With no sweep recorded the stored time is 0, so the first call always does a full sweep.
        val dueSweep = now - prefs.getLong(ART_AT, 0L) > ART_REFRESH_MS
        if (!force && todo.isEmpty() && !dueSweep) return
        val full = force || dueSweep
        val batch = if (full) pinned else todo
        // Only one refresh thread runs at a time; a call made while one is running returns without
        // queuing. The flag is taken only after the early returns, so it is never held when there
        // is nothing to do.
        if (!refreshing.compareAndSet(false, true)) return
        thread(name = "zero-appart-refresh", isDaemon = true) {
            try {
                var redrew = 0; var complete = true; var fetched = false
                var updates = ArrayList<ShortcutInfo>()
                var updateStamps = HashMap<String, String>()
                // On success, publish stores the queued hashes and adds to redrew. On failure the
                // hashes are not stored, so those shortcuts are redrawn next time. The queues are
                // emptied either way.
                fun publish(): Boolean {
                    if (updates.isEmpty()) return true
                    val done = runCatching { sm.updateShortcuts(updates) }.getOrDefault(false)
                    if (done) {
                        prefs.edit().apply { updateStamps.forEach { (k, v) -> putString(k, v) }; apply() }
                        redrew += updates.size
                    }
                    updates = ArrayList(); updateStamps = HashMap()
                    return done
                }
                for (shortcut in batch) {
                    val appId = shortcut.id.removePrefix("zero-app-")
                    // This fetch ignores the fetchIfStale throttle, but it still refreshes the
                    // shared caches and fetchedAt.
                    val svg = fetchSvg(app, appId, true)
                    if (svg == null) {
                        prefs.edit().putLong(ART_TRY + shortcut.id, System.currentTimeMillis()).apply()
                        continue
                    }
                    // The fingerprint is String.hashCode in hex plus the length, for example
                    // "1f40:812"; an equal fingerprint skips rendering.
                    val hash = svg.hashCode().toString(16) + ":" + svg.length
                    if (prefs.getString(ART_HASH + shortcut.id, null) != hash) {
                        val bmp = IconSvg.render(svg, SHORTCUT_PX)
                        if (bmp != null) {
                            // The new ShortcutInfo copies the pinned shortcut's labels and intent
                            // alongside the new icon.
                            val builder = ShortcutInfo.Builder(app, shortcut.id)
                                .setIcon(Icon.createWithAdaptiveBitmap(bmp))
                            shortcut.shortLabel?.let { builder.setShortLabel(it) }
                            shortcut.longLabel?.let { builder.setLongLabel(it) }
                            shortcut.intent?.let { builder.setIntent(it) }
                            updates.add(builder.build())
                            updateStamps[ART_HASH + shortcut.id] = hash
                            // The queue is flushed at every 12 entries; a failed flush marks the
                            // run incomplete but continues.
                            if (updates.size >= ART_BATCH && !publish()) complete = false
                        }
                    }
                    // Set after any successful fetch, even when the hash was unchanged or
                    // rendering failed.
                    fetched = true
                }
                if (!publish()) complete = false
                // The sweep time is saved only after a full pass where every publish succeeded and
                // at least one fetch worked; otherwise the next call sweeps again.
                if (full && complete && fetched) prefs.edit().putLong(ART_AT, System.currentTimeMillis()).apply()
                if (redrew > 0) Log.i("zero", "appart: redrew $redrew pinned shortcut(s), ok=$complete")
            } catch (t: Throwable) {
                Log.w("zero", "appart refresh failed", t)
            } finally {
                // Releasing the flag in finally means an exception cannot block all future
                // refreshes.
                refreshing.set(false)
            }
        }
    }

    /**
     * Wraps the 216 px folder mosaic as an adaptive icon.
     */
    fun folder(gid: String, members: List<String>): Icon =
        Icon.createWithAdaptiveBitmap(folderBitmap(gid, members))
}
