package com.cyvalin.zero

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SMS layer: sending to watched numbers with a receipt file every command
 * writes to, and receiving replies from watched numbers into a sink.
 *
 * Send: `sms.send` — `{id, to, body, receipt, watch?}`. The watched list defaults
 * to `bazaar/errand_watch`. Long bodies are divided and sent as one multipart
 * message. The receipt moves through `queued` → `sent`, or ends at `failed`;
 * a missing permission is reported as `needs_permission` on the receipt.
 *
 * Receive: `sms.receive` — `{watch, sink, off?}`. The manifest receiver hears every
 * SMS, normalises the number to its last ten digits, drops anything not watched,
 * and appends `{from, num, text, at, rid}` lines to the route's sink.
 */
object SmsCapability {

    private const val TAG = "ZeroSms"
    private const val SENT = "com.cyvalin.zero.SMS_SENT"
    private const val PREFS = "zero.sms"
    private const val KEY_ROUTES = "receive_routes"
    private const val MAX_ROUTES = 8

    /** Default paths, relative to the data root. */
    const val LEGACY_WATCH = "bazaar/errand_watch"
    const val LEGACY_SINK = "bazaar/errand_inbox.jsonl"
    const val LEGACY_RECEIPTS = "bazaar/sms_out"

    /** Capability descriptors provided by this layer. */
    val CAPS = listOf("sms.send", "sms.receive")

    // ================================================================ paths

    private fun root(ctx: Context): File =
        File(ctx.filesDir, "zero.9.data")

    /**
     * A relative or absolute path, only if it resolves inside root; null otherwise
     * (also for an empty path, a NUL character or a path that cannot be resolved).
     */
    internal fun under(root: File, path: String): File? {
        val p = path.trim()
        if (p.isEmpty() || p.indexOf('\u0000') >= 0) return null
        return runCatching {
            val canonRoot = root.canonicalFile
            // Absolute paths are accepted only when their canonical form, with `..` and links
            // resolved, still lies under root.
            val target = (if (p.startsWith("/")) File(p) else File(canonRoot, p))
                .canonicalFile
            // The separator is appended so the root itself and sibling paths such as
            // `zero.9.data2` are refused.
            if (target.path.startsWith(canonRoot.path + File.separator)) target else null
        }.getOrNull()
    }

    // ============================================================ permission

    /** `granted` / `denied` / `unavailable`. */
    fun permission(ctx: Context): String {
        val perms = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)
        val feature = if (Build.VERSION.SDK_INT >= 33) PackageManager.FEATURE_TELEPHONY_MESSAGING
                      else PackageManager.FEATURE_TELEPHONY
        if (!ctx.packageManager.hasSystemFeature(feature)) return "unavailable"
        return if (perms.all {
                ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
            }) "granted" else "denied"
    }

    // ============================================================== watchlist

    /** Strip to digits, keep the last ten. */
    internal fun key(number: String): String =
        number.filter { it.isDigit() }.takeLast(10)

    /** Watched keys from a watchlist file. Absent or unreadable both read the same:
     *  watching nobody. */
    private fun watched(f: File?): Set<String> {
        if (f == null || !f.isFile) return emptySet()
        return runCatching {
            // Lines with fewer than ten digits, blank lines included, yield short keys and are
            // dropped. For example, "+1 (555) 123-4567" keeps "5551234567".
            f.readLines().map { key(it) }.filter { it.length == 10 }.toSet()
        }.getOrDefault(emptySet())
    }

    // ================================================================== send

    private val ids = Regex("[A-Za-z0-9_-]{1,96}")
    /**
     * Numbers of 6 to 9 digits pass this pattern but never form a 10-digit key, so they always end
     * as `not_watched`.
     */
    private val numbers = Regex("\\+?[0-9]{6,15}")

    /**
     * The receipt file for a command: [receipt] resolved inside root, else the
     * default `bazaar/sms_out/<id>.json`. null when the path escapes the root.
     */
    internal fun receiptFile(ctx: Context, id: String, receipt: String): File? =
        if (receipt.isBlank()) under(root(ctx), "$LEGACY_RECEIPTS/$id.json")
        else under(root(ctx), receipt)

    /** Write the receipt via a temp file and rename, and never overwrite a
     *  `failed` receipt with a non-failed status (a late callback must not turn a
     *  refusal into a success). */
    private fun writeReceipt(
        f: File, id: String, status: String, reason: String, message: String,
    ) {
        runCatching {
            f.parentFile?.mkdirs()
            // A `failed` receipt is terminal. A later `queued` or `sent` is dropped here, while a
            // second `failed` may still replace it.
            if (status != "failed" && f.isFile) {
                val current = runCatching { JSONObject(f.readText()).optString("status") }.getOrNull()
                if (current == "failed") return
            }
            val tmp = File(f.parentFile, "${f.name}.tmp")
            tmp.writeText(
                JSONObject().put("id", id).put("status", status).put("reason", reason)
                    .put("message", message).put("at", System.currentTimeMillis() / 1000)
                    .toString()
            )
            // check() throws on a failed rename. runCatching logs it and may leave the `.tmp` file
            // behind.
            check(tmp.renameTo(f))
        }.onFailure { Log.w(TAG, "receipt not written: ${it.message}") }
    }

    @Volatile
    private var sentReceiver: BroadcastReceiver? = null
    private fun ensureSentReceiver(app: Context) {
        // This is double-checked under the lock, so the receiver is registered once per process on
        // the application context.
        if (sentReceiver != null) return
        synchronized(this) {
            if (sentReceiver != null) return
            sentReceiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    val id = intent.getStringExtra("id").orEmpty()
                    // The id is checked again because it names the default receipt file. The
                    // pattern has no '/' or '.', so it cannot leave `bazaar/sms_out`.
                    if (!ids.matches(id)) return
                    // The intent carries the raw `receipt` value, not the resolved file, so it is
                    // resolved here by the same rule as in send().
                    val f = receiptFile(app, id, intent.getStringExtra("receipt").orEmpty())
                        ?: return
                    // Part indices start at 0, so with 3 parts only part 2 is last (2 + 1 >= 3).
                    // The defaults (part 0, parts 1) treat an intent without extras as a
                    // single-part message.
                    val last = intent.getIntExtra("part", 0) + 1 >= intent.getIntExtra("parts", 1)
                    // A refusal of any part fails the whole message. Later OK callbacks cannot
                    // undo it because writeReceipt keeps `failed`.
                    if (resultCode != Activity.RESULT_OK) {
                        writeReceipt(
                            f, id, "failed", "network",
                            "The network refused the SMS (code $resultCode)"
                        )
                        return
                    }
                    // Successful non-final parts write nothing. Only the last part's callback
                    // marks the message `sent`.
                    if (last) writeReceipt(f, id, "sent", "", "Sent from this phone's SIM")
                }
            }.also {
                // Not exported, and the intents are also bound to this package, so only this app's
                // sent broadcasts reach it.
                ContextCompat.registerReceiver(
                    app, it, IntentFilter(SENT),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
        }
    }

    /**
     * Handle `sms.send`. Every refusal after the receipt path is known writes a
     * receipt, so the errand learns the outcome; an off-watchlist recipient ends in
     * a terminal `failed`/`not_watched`.
     */
    fun send(ctx: Context, cmd: JSONObject) {
        val app = ctx.applicationContext
        val id = cmd.optString("id")
        if (!ids.matches(id)) {
            Log.w(TAG, "sms.send without a valid id; skipped")
            return
        }

        val to = cmd.optString("to").ifBlank { cmd.optString("p1") }.trim()
        // ifEmpty, not ifBlank, so a whitespace-only body does not fall back to p2 and is refused
        // below.
        val body = cmd.optString("body").ifEmpty { cmd.optString("p2") }
        val explicit = cmd.optString("receipt").trim()
        val receipt = receiptFile(app, id, explicit)
        if (receipt == null) {
            Log.w(TAG, "sms.send: receipt path is outside the data root; skipped")
            return
        }
        // An existing receipt means this id was already handled, so a repeated command neither
        // resends nor rewrites it.
        if (receipt.isFile) return // a verdict already landed — never overwrite it

        if (!numbers.matches(to))
            return writeReceipt(receipt, id, "failed", "bad_number", "Not a phone number")
        if (body.isBlank() || body.length > 1200)
            return writeReceipt(receipt, id, "failed", "bad_body", "Message is empty or too long")

        // Watch check before the permission check, so an off-watchlist recipient
        // always ends in the same terminal not_watched, whatever the permission state.
        val watchPath = cmd.optString("watch").ifBlank { LEGACY_WATCH }
        // An unresolvable watch path reads as an empty list, so the recipient is reported as
        // `not_watched`.
        if (key(to) !in watched(under(root(app), watchPath)))
            return writeReceipt(receipt, id, "failed", "not_watched", "This number is not on the watch list")

        if (permission(app) != "granted")
            // `needs_permission` is not `failed`, so writeReceipt still lets a later status
            // replace it.
            return writeReceipt(receipt, id, "needs_permission", "permission", "SMS permission is not granted")

        try {
            ensureSentReceiver(app)
            val mgr = if (Build.VERSION.SDK_INT >= 31)
                app.getSystemService(SmsManager::class.java)!! else SmsManager.getDefault()
            val parts = mgr.divideMessage(body)
            val sent = ArrayList<PendingIntent>(parts.size)
            for (i in parts.indices) {
                sent.add(
                    PendingIntent.getBroadcast(
                        app, id.hashCode() * 31 + i,
                        Intent(SENT).setPackage(app.packageName)
                            .putExtra("id", id).putExtra("receipt", explicit)
                            .putExtra("part", i).putExtra("parts", parts.size),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
            }
            // `queued` is written before handing off. Otherwise a fast sent callback could write
            // `sent` first and then be overwritten by `queued`.
            writeReceipt(receipt, id, "queued", "", "Handed to the SIM")
            mgr.sendMultipartTextMessage(to, null, parts, sent, null)
        } catch (t: Throwable) {
            // Any throw here, including one after `queued` was written, turns the receipt into
            // `failed`.
            writeReceipt(receipt, id, "failed", "android", "Android could not send the SMS: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    // ============================================================== receive

    /** A receive route: the watchlist to gate on and the sink to append to. */
    data class Route(val watch: String, val sink: String)

    /** Stored routes from their JSON form; empty when absent or malformed. */
    internal fun parseRoutes(json: String?): List<Route> {
        if (json.isNullOrBlank()) return emptyList()
        return runCatching { routesOf(JSONArray(json)) }.getOrDefault(emptyList())
    }

    /** Drops any route with the same sink, then appends [route] unless [off],
     *  keeping at most the last [MAX_ROUTES]. */
    internal fun withRoute(routes: List<Route>, route: Route, off: Boolean): List<Route> =
        routes.filterNot { it.sink == route.sink }
            .let { if (off) it else (it + route).takeLast(MAX_ROUTES) }

    // An entry must name both ends to become a route.
    private fun routesOf(a: JSONArray): List<Route> = (0 until a.length()).mapNotNull { i ->
        val o = a.optJSONObject(i) ?: return@mapNotNull null
        val watch = o.optString("watch").trim()
        val sink = o.optString("sink").trim()
        if (watch.isEmpty() || sink.isEmpty()) null else Route(watch, sink)
    }

    private fun encodeRoutes(routes: List<Route>): String = JSONArray().also { a ->
        routes.forEach { a.put(JSONObject().put("watch", it.watch).put("sink", it.sink)) }
    }.toString()

    /** Registered routes, or the one legacy default when nothing was registered. */
    internal fun routes(ctx: Context): List<Route> {
        val stored = parseRoutes(ctx.getSharedPreferences(PREFS, 0).getString(KEY_ROUTES, null))
        // The legacy route applies only while no routes are stored. Removing every route brings it
        // back.
        return stored.ifEmpty { listOf(Route(LEGACY_WATCH, LEGACY_SINK)) }
    }

    /**
     * Handle `sms.receive` — `{watch, sink, off?}`, both paths inside the data root.
     * Registers a route (or removes one); the receiver appends matching inbound SMS
     * to the sink.
     */
    fun register(ctx: Context, cmd: JSONObject) {
        val app = ctx.applicationContext
        val watch = cmd.optString("watch").trim()
        val sink = cmd.optString("sink").trim()
        if (under(root(app), watch) == null || under(root(app), sink) == null) {
            Log.w(TAG, "sms.receive: watch and sink must both lie inside the data root; skipped")
            return
        }
        // Only the exact string "1" removes a route. Any other value registers it.
        val off = cmd.optString("off") == "1"
        // The lock serialises the read-modify-write of the route list within this process.
        synchronized(this) {
            val p = app.getSharedPreferences(PREFS, 0)
            val entry = Route(watch, sink)
            // One route per sink: re-registering a path re-points it (or, with "off",
            // removes it) rather than accumulating a stale duplicate.
            val next = withRoute(parseRoutes(p.getString(KEY_ROUTES, null)), entry, off)
            p.edit().putString(KEY_ROUTES, encodeRoutes(next)).apply()
        }
    }

    /**
     * Append the watched senders' messages per route, one `{from,num,text,at,rid}`
     * line each, to the route's sink. Returns whether anything was written.
     */
    internal fun record(
        ctx: Context, routes: List<Route>, bySender: Map<String, String>,
    ): Boolean {
        val data = root(ctx)
        val now = System.currentTimeMillis()
        var wrote = false
        routes.forEach { route ->
            val gate = watched(under(data, route.watch))
            // A route whose watchlist is empty or missing is skipped without creating its sink.
            if (gate.isEmpty()) return@forEach
            val relevant = bySender.filter { key(it.key) in gate }
            if (relevant.isEmpty()) return@forEach
            val sink = under(data, route.sink) ?: return@forEach
            // The rid is "in" + millis + key. With now=123 and key 5551234567 it is
            // "in1235551234567", so two senders in one batch get distinct ids.
            runCatching {
                sink.parentFile?.mkdirs()
                FileOutputStream(sink, true).use { stream ->
                    relevant.forEach { (sender, text) ->
                        stream.write(
                            (JSONObject().put("from", sender).put("num", key(sender))
                                .put("text", text.take(1600))
                                .put("at", now / 1000).put("rid", "in$now${key(sender)}")
                                .toString() + "\n").toByteArray(Charsets.UTF_8)
                        )
                    }
                    // The fd is synced before `wrote` is set, so a true result means the lines
                    // reached the disk.
                    stream.fd.sync()
                }
                wrote = true
            }.onFailure { Log.w(TAG, "reply not recorded: ${it.message}") }
        }
        return wrote
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
            val app = context.applicationContext
            // The watchlists of every route, gated before any message is recorded.
            val routes = routes(app)
            val data = root(app)
            // This is the union of all routes' watchlists, a cheap pre-filter. record() gates each
            // route on its own list again.
            val gate = routes.flatMapTo(HashSet<String>()) { watched(under(data, it.watch)) }
            if (gate.isEmpty()) return
            val parts = runCatching { Telephony.Sms.Intents.getMessagesFromIntent(intent) }
                .getOrNull() ?: return
            // A long SMS arrives as several parts. They are joined per sender in arrival order.
            // Keys are raw addresses, so one number written two ways gives two entries.
            val bySender = LinkedHashMap<String, StringBuilder>()
            for (m in parts) {
                // Parts without an originating address are skipped.
                val from = m?.originatingAddress ?: continue
                if (key(from) !in gate) continue
                bySender.getOrPut(from) { StringBuilder() }.append(m.messageBody.orEmpty())
            }
            if (bySender.isEmpty()) return
            if (record(app, routes, bySender.mapValues { it.value.toString() })) {
                NodeMaintenance.poke()
            }
        }
    }
}
