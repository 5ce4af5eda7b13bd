package com.cyvalin.zero

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * The errand phone's SMS transport. Outbound goes through SmsManager, inbound arrives as an
 * SMS_RECEIVED broadcast. Only numbers on the errand watch list are texted or listened to.
 *
 * Inbound is recorded, never decided on here: anything from a watched number is appended to
 * `zero.9.data/bazaar/errand_inbox.jsonl`, then the node is poked.
 */
object ErrandSms {
    /**
     * Log tag for every failure written here; receipts and inbox records carry no stack traces.
     */
    private const val TAG = "ZeroErrandSms"
    /**
     * Private action for the per-part sent callbacks; the PendingIntents also pin the package, so
     * only this app's sends reach the receiver.
     */
    private const val SENT = "com.cyvalin.zero.ERRAND_SMS_SENT"

    /** `sms.send` ids: refuse anything else before it names a file. */
    private val ids = Regex("[A-Za-z0-9_-]{1,96}")

    /**
     * An optional leading plus, then 6 to 15 digits and nothing else. Spaces, dashes and brackets
     * fail, so "+15550100199" passes and "555-0100" does not.
     */
    private val numbers = Regex("\\+?[0-9]{6,15}")

    private fun dir(ctx: Context): File = File(ctx.filesDir, "zero.9.data/bazaar")

    /** `unavailable` is a device without an SMS-capable telephony feature, `denied` means
     *  SEND_SMS or RECEIVE_SMS is not granted. */
    fun permission(ctx: Context): String {
        // Needs both the messaging feature and SEND_SMS. RECEIVE_SMS is checked on its own below.
        val all = ctx.packageManager.hasSystemFeature(
            if (Build.VERSION.SDK_INT >= 33) PackageManager.FEATURE_TELEPHONY_MESSAGING
            else PackageManager.FEATURE_TELEPHONY
        ) && androidx.core.content.ContextCompat.checkSelfPermission(
            ctx, android.Manifest.permission.SEND_SMS
        ) == PackageManager.PERMISSION_GRANTED
        val receive = androidx.core.content.ContextCompat.checkSelfPermission(
            ctx, android.Manifest.permission.RECEIVE_SMS
        ) == PackageManager.PERMISSION_GRANTED
        return when {
            // The feature test comes first, so a device without telephony reports "unavailable"
            // even when permissions are missing.
            !ctx.packageManager.hasSystemFeature(
                if (Build.VERSION.SDK_INT >= 33) PackageManager.FEATURE_TELEPHONY_MESSAGING
                else PackageManager.FEATURE_TELEPHONY
            ) -> "unavailable"
            all && receive -> "granted"
            else -> "denied"
        }
    }

    /** Numbers are matched on their last ten digits. */
    private fun key(number: String): String =
        number.filter { it.isDigit() }.takeLast(10)

    /** The numbers a live errand is conversing over, read from `errand_watch`. */
    private fun watched(ctx: Context): Set<String> {
        val f = File(dir(ctx), "errand_watch")
        // With no watch file nothing may be texted, and inbound SMS is dropped.
        if (!f.isFile) return emptySet()
        return runCatching {
            // Only full ten-digit keys are kept, so a number with fewer digits can never match.
            f.readLines().map { key(it) }.filter { it.length == 10 }.toSet()
        }.getOrDefault(emptySet())
    }

    /** Atomically record one SMS fact in `sms_out/<id>.json`. [message] is the text the
     *  relay shows. */
    internal fun receipt(ctx: Context, id: String, status: String, message: String) {
        runCatching {
            val out = File(dir(ctx), "sms_out").apply { mkdirs() }
            val fin = File(out, "$id.json")
            // A failed receipt is final; only another failure may overwrite it.
            if (status != "failed" && fin.isFile) {
                val prev = runCatching { org.json.JSONObject(fin.readText()).optString("status") }.getOrNull()
                if (prev == "failed") return
            }
            // Written to a temp file and renamed, so a reader never sees half a JSON object.
            val tmp = File(out, "$id.json.tmp")
            tmp.writeText(
                org.json.JSONObject()
                    .put("id", id).put("status", status).put("message", message)
                    .put("at", System.currentTimeMillis() / 1000)
                    .toString()
            )
            // A failed rename throws here, and the failure is logged below rather than propagated.
            check(tmp.renameTo(fin))
        }.onFailure { Log.w(TAG, "receipt not written: ${it.message}") }
    }

    @Volatile private var sentReceiver: BroadcastReceiver? = null

    private fun ensureSentReceiver(app: Context) {
        // Double-checked with the volatile field, so the receiver is registered at most once per
        // process on the application context.
        if (sentReceiver != null) return
        synchronized(this) {
            if (sentReceiver != null) return
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    val id = intent.getStringExtra("id").orEmpty()
                    if (!ids.matches(id)) return
                    // Multipart splits one `sms.send` into N PendingIntents; any part may
                    // report a failure, but only the final part reports success.
                    val last = intent.getIntExtra("part", 0) + 1 >= intent.getIntExtra("parts", 1)
                    if (resultCode != Activity.RESULT_OK) {
                        receipt(app, id, "failed",
                            "The network refused the SMS (code $resultCode)")
                    } else if (last) {
                        receipt(app, id, "sent", "Sent from this phone's SIM")
                    }
                }
            }
            androidx.core.content.ContextCompat.registerReceiver(
                app, receiver, IntentFilter(SENT),
                androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED
            )
            sentReceiver = receiver
        }
    }

    fun send(ctx: Context, cmd: JSONObject) {
        val app = ctx.applicationContext
        val id = cmd.optString("id")
        // The id becomes a file name under `sms_out`, so it is validated before any path is built.
        if (!ids.matches(id)) {
            Log.w(TAG, "sms.send without a valid id; skipped")
            return
        }
        val to = cmd.optString("p1").trim()
        val body = cmd.optString("p2")

        // Idempotent before anything touches the radio: a command that already has a
        // receipt is not sent again.
        if (File(dir(app), "sms_out/$id.json").isFile) return

        if (!to.matches(numbers)) {
            receipt(app, id, "failed", "Not a phone number") ; return
        }
        if (body.isBlank() || body.length > 1200) {
            receipt(app, id, "failed", "Message is empty or too long"); return
        }
        // Only numbers a live errand is already conversing with may be texted.
        if (key(to) !in watched(app)) {
            receipt(app, id, "failed", "This number is not part of a live errand"); return
        }
        if (permission(app) != "granted") {
            // Not retried automatically: the receipt written here makes a later command with this
            // id a no-op.
            receipt(app, id, "needs_permission", "Allow Zero to send SMS on the errand page")
            return
        }
        // No path out of this function may leave a command without a receipt.
        try {
            ensureSentReceiver(app)
            val sms = if (Build.VERSION.SDK_INT >= 31)
                app.getSystemService(SmsManager::class.java)!! else @Suppress("DEPRECATION") SmsManager.getDefault()
            val parts = sms.divideMessage(body)
            val intents = ArrayList<android.app.PendingIntent>()
            for (i in parts.indices) {
                intents.add(android.app.PendingIntent.getBroadcast(
                    app,
                    id.hashCode() * 31 + i,
                    Intent(SENT).setPackage(app.packageName).putExtra("id", id)
                        .putExtra("part", i).putExtra("parts", parts.size),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                ))
            }
            // The handoff to the radio is not delivery confirmation. Record "the SIM has
            // taken this" now; the SENT broadcast may later correct it.
            receipt(app, id, "queued", "Handed to the SIM")
            sms.sendMultipartTextMessage(to, null, parts, intents, null)
        } catch (e: Throwable) {
            receipt(app, id, "failed",
                "Android could not send the SMS: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** RECEIVE_SMS lands here. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
            val app = context.applicationContext
            val watched = watched(app)
            // With nothing watched, the PDUs are not parsed.
            if (watched.isEmpty()) return
            val msgs = runCatching { Telephony.Sms.Intents.getMessagesFromIntent(intent) }
                .getOrNull() ?: return
            // Reassemble a multi-part reply before judging it: a long answer must not
            // fragment into several inbox records.
            val byNumber = LinkedHashMap<String, StringBuilder>()
            for (m in msgs) {
                val from = m?.originatingAddress ?: continue
                if (key(from) !in watched) continue
                byNumber.getOrPut(from) { StringBuilder() }.append(m.messageBody.orEmpty())
            }
            if (byNumber.isEmpty()) return
            runCatching {
                val file = File(dir(app), "errand_inbox.jsonl")
                file.parentFile?.mkdirs()
                // Milliseconds for the rid, seconds for "at".
                val at = System.currentTimeMillis()
                // Opened in append mode: earlier records are never rewritten.
                FileOutputStream(file, true).use { out ->
                    for ((from, text) in byNumber) {
                        val line = org.json.JSONObject()
                            .put("from", from).put("num", key(from))
                            .put("text", text.toString().take(1600))
                            .put("at", at / 1000)
                            // Unique per arrival time and number.
                            .put("rid", "in$at${key(from)}")
                            .toString() + "\n"
                        out.write(line.toByteArray(Charsets.UTF_8))
                    }
                    // Synced before the poke, so the node reads complete lines.
                    out.fd.sync()
                }
            }.onFailure { Log.w(TAG, "reply not recorded: ${it.message}") }
            // Runs even if the write failed.
            NodeMaintenance.poke()
        }
    }
}
