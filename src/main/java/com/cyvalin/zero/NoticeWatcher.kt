package com.cyvalin.zero

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile

// ─────────────────────────────────────────────────────────────────────────────
// NoticeWatcher — the toast layer. zero core appends one line per delivered
// notice to zero.9.data/.notify/log ("thing|id|ts|source", optionally followed
// by "||..."). We tail that file (offset in SharedPreferences), read the full
// body from the notice record, and raise an Android notification. Tapping it
// opens the matching route in-app via MainActivity.
// ─────────────────────────────────────────────────────────────────────────────
class NoticeWatcher(private val ctx: Context) {

    companion object {
        const val CH_MESSAGE = "zero"
        const val CH_CALL = "zero.call"
        const val CH_MESSAGE_SILENT = "zero.silent"
        const val CH_CALL_SILENT = "zero.call.silent"
        const val CH_UPDATE = "zero.update"
        const val EXTRA_LINK = "zero.notify.link"
        const val EXTRA_CANCEL_ID = "zero.notify.cancel"
        private const val PREFS = "zero.notify"
        private const val KEY_OFFSET = "log_offset"
        private const val KEY_CLR_OFFSET = "cleared_offset"
        private const val KEY_PENDING = "pending_lines"
        private const val POLL_MS = 2000L

        /** A flag file in zero.9.data/.notify (sound|call|msg|group|preview); "0" turns it off. Default ON. */
        private fun prefOff(ctx: Context, key: String): Boolean = runCatching {
            // A missing file, any read error or any text other than "0" counts as on.
            File(ctx.filesDir, "zero.9.data/.notify/$key").takeIf { it.exists() }
                ?.readText()?.trim() == "0"
        }.getOrNull() == true

        /**
         * Snapshot of the settings that can keep an incoming call from
         * alerting. Values are read at call time; a query that fails is
         * reported as unknown (null).
         */
        internal fun callAlertObservation(ctx: Context): JSONObject {
            val soundOff = prefOff(ctx, "sound")
            val callOff = prefOff(ctx, "call")
            // Inspects the channel that raiseCall would choose for the current sound flag.
            val callChannelId = if (soundOff) CH_CALL_SILENT else CH_CALL
            val notifications =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // Null when the service is missing or the query throws; written as JSON null.
            val appNotifications = runCatching { notifications?.areNotificationsEnabled() }.getOrNull()
            val callChannel = runCatching { notifications?.getNotificationChannel(callChannelId) }.getOrNull()
            val ringerMode = runCatching { audio?.ringerMode }.getOrNull()
            val ringVolume = runCatching { audio?.getStreamVolume(AudioManager.STREAM_RING) }.getOrNull()
            val interruptionFilter =
                runCatching { notifications?.currentInterruptionFilter }.getOrNull()
            val blockers = JSONArray()
            if (callOff) blockers.put("zero_call_alerts_off")
            if (soundOff) blockers.put("zero_sound_off")
            if (appNotifications == false) blockers.put("app_notifications_off")
            // Also true when the query failed, since that leaves callChannel null.
            if (callChannel == null) blockers.put("call_channel_unavailable")
            if (callChannel?.importance == NotificationManager.IMPORTANCE_NONE) {
                blockers.put("call_channel_blocked")
            }
            if (callChannel != null && callChannel.sound == null) blockers.put("call_channel_silent")
            if (ringVolume == 0) blockers.put("ring_volume_zero")
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) blockers.put("ringer_silent")
            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) blockers.put("ringer_vibrate")
            // A null channel counts as not bypassing DND. Only the alarms-only and none filters
            // are treated as blocking.
            if (callChannel?.canBypassDnd() != true &&
                (
                    interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS ||
                        interruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE
                    )
            ) {
                blockers.put("do_not_disturb")
            }
            val ringVolumeMax =
                runCatching { audio?.getStreamMaxVolume(AudioManager.STREAM_RING) }.getOrNull()
            val ringerModeName = when (ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> "silent"
                AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
                AudioManager.RINGER_MODE_NORMAL -> "normal"
                else -> "unknown"
            }
            // canUseFullScreenIntent exists only from API 34; earlier releases report null.
            val fullScreenAllowed: Any = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                runCatching { notifications?.canUseFullScreenIntent() }.getOrNull() ?: JSONObject.NULL
            } else {
                JSONObject.NULL
            }
            return JSONObject()
                .put("schema", "zero.call.alert-observation.v1")
                .put("audibility", "not_measured")
                .put("call_alerts_enabled", !callOff)
                .put("sound_enabled", !soundOff)
                .put("app_notifications_enabled", appNotifications ?: JSONObject.NULL)
                .put("channel_id", callChannelId)
                .put("channel_created", callChannel != null)
                .put("channel_importance", callChannel?.importance ?: JSONObject.NULL)
                .put("channel_sound_configured", callChannel?.let { it.sound != null } ?: JSONObject.NULL)
                .put("channel_bypasses_dnd", callChannel?.canBypassDnd() ?: JSONObject.NULL)
                .put("ring_volume", ringVolume ?: JSONObject.NULL)
                .put("ring_volume_max", ringVolumeMax ?: JSONObject.NULL)
                .put("ringer_mode", ringerModeName)
                .put("interruption_filter", interruptionFilter ?: JSONObject.NULL)
                .put("full_screen_allowed", fullScreenAllowed)
                .put("blockers", blockers)
        }
    }

    private val seen = HashSet<String>()
    private val seenCleared = HashSet<String>()
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var primed = false   // first real poll seeds offsets → skip history, no toasts
    private var runtimeCheckedAt = 0L
    private val foregroundRinger = ForegroundCallRinger(ctx)

    private val dataroot get() = File(ctx.filesDir, "zero.9.data")
    private val notifyDir get() = File(dataroot, ".notify")
    private val logFile get() = File(notifyDir, "log")
    private val mutedFile get() = File(notifyDir, "muted")
    private val clearedFile get() = File(notifyDir, "cleared")

    /** A notify flag (sound|call|msg|group|preview). Default ON. */
    private fun prefOff(key: String): Boolean = Companion.prefOff(ctx, key)

    fun start() {
        // Calling start() again while running does nothing.
        if (thread != null) return
        ensureChannels()
        AndroidRuntimeStatus.setWatcher(ctx, true)
        thread = HandlerThread("zero-notify").also { it.start() }
        handler = Handler(thread!!.looper).also { it.post(pollRunnable) }
    }

    fun stop() {
        foregroundRinger.stop()
        LiveCallKeeper.release()
        handler?.removeCallbacks(pollRunnable)
        // quitSafely lets messages that are already due finish before the thread exits.
        thread?.quitSafely()
        thread = null; handler = null
        AndroidRuntimeStatus.setWatcher(ctx, false)
    }

    private fun prefs(): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val pollRunnable = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            // runtimeCheckedAt starts at 0, so the first poll refreshes immediately, then at most
            // every 30 s.
            if (now - runtimeCheckedAt >= 30_000) {
                runtimeCheckedAt = now
                AndroidRuntimeStatus.refresh(ctx)
            }
            // 1. Surface new delivered notices as toasts (resolving the body).
            runCatching { poll() }
            // 2. A notice cleared elsewhere (the cleared feed) drops its
            //    notification and any local ring natively.
            runCatching { pollCleared() }
            // 3. Live call upkeep.
            runCatching { LiveCallKeeper.tick(ctx) }
            // 3b. Retry leave steps that did not complete for ended calls.
            runCatching { LiveCallLeave.retryLeftBehind(ctx) }
            // 3c. Keep the live call's leave state maintained.
            runCatching { LiveCallLeave.maintain(ctx) }
            // 4. Reconcile the embedded call UI against calls that ended,
            //    on the main thread.
            Handler(Looper.getMainLooper()).post {
                MainActivity.live?.callHost?.reconcileEndedCalls()
            }
            // Each step is wrapped in runCatching, so a failure never stops rescheduling. After
            // stop() the handler is null and the loop ends.
            handler?.postDelayed(this, POLL_MS)
        }
    }

    private fun poll() {
        val log = logFile
        val prefs = prefs()
        // First ever poll: start at EOF so historical log lines don't toast
        // on first run/reinstall.
        if (!primed) {
            if (!prefs.contains(KEY_OFFSET)) {
                // Seeded only when no offset is stored, so a saved offset survives restarts.
                // primed is per instance, so recoverLiveRings runs once per watcher.
                prefs.edit().putLong(KEY_OFFSET, if (log.exists()) log.length() else 0L).apply()
            }
            if (!prefs.contains(KEY_CLR_OFFSET)) {
                prefs.edit().putLong(KEY_CLR_OFFSET, if (clearedFile.exists()) clearedFile.length() else 0L).apply()
            }
            recoverLiveRings(log)
            primed = true
        }
        // Lines whose notice record isn't readable yet are kept and retried on
        // later polls, up to 64; once that queue is full, reading stops at the
        // first line that doesn't fit and resumes there on the next poll.
        val pending = LinkedHashSet(prefs.getStringSet(KEY_PENDING, emptySet()) ?: emptySet())
        val muted = if (mutedFile.exists()) runCatching { mutedFile.readText() }.getOrDefault("") else ""
        // Queued lines are retried before new ones, in insertion order.
        for (pendingLine in pending.toList()) {
            if (handleLine(pendingLine, muted)) pending.remove(pendingLine)
        }
        // Saved before the log check, so resolved entries leave the queue even when the log is
        // missing.
        prefs.edit().putStringSet(KEY_PENDING, pending.toSet()).apply()
        if (!log.exists()) return
        var offset = prefs.getLong(KEY_OFFSET, 0L)
        val len = log.length()
        // A file shorter than the saved offset is read again from 0.
        if (len < offset) offset = 0L            // file rotated
        if (len <= offset) return
        val bytes = RandomAccessFile(log, "r").use { raf ->
            raf.seek(offset)
            // At most 64 KiB per poll; the rest is read on later polls.
            val want = minOf(len - offset, 64 * 1024L).toInt()
            val buf = ByteArray(want)
            val got = raf.read(buf)
            // Returns without saving the offset; pending was already saved above.
            if (got <= 0) return
            // Only consume COMPLETE lines (through the last newline); a partial
            // tail is left for the next poll.
            var last = got - 1
            // Scans back to the last newline so only complete lines are consumed.
            while (last >= 0 && buf[last] != '\n'.code.toByte()) last--
            if (last < 0) return                 // no complete line yet — wait for more
            buf.copyOfRange(0, last + 1)
        }
        var start = 0
        var consumed = 0
        for (i in bytes.indices) {
            if (bytes[i] == '\n'.code.toByte()) {
                // Splitting on the newline byte keeps UTF-8 sequences whole, since that byte never
                // appears inside a multibyte character.
                val line = String(bytes, start, i - start)
                if (!handleLine(line, muted)) {
                    if (pending.size >= 64 && !pending.contains(line)) break
                    pending.add(line)
                }
                // Consumed advances past a line even when it went to pending, because pending now
                // owns it. After the break above, consumed still ends at the previous line, so the
                // offset resumes at the line that did not fit.
                consumed = i + 1; start = i + 1
            }
        }
        prefs.edit()
            .putStringSet(KEY_PENDING, pending.toSet())
            .putLong(KEY_OFFSET, offset + consumed).apply()
    }

    /** On the first poll, re-raise incoming calls still ringing from the
     *  recent tail of the log. */
    private fun recoverLiveRings(log: File) {
        if (!log.exists()) return
        val muted = runCatching { mutedFile.readText() }.getOrDefault("")
        // Only the last 64 KiB (from its first complete line on), at most 256 lines.
        RandomAccessFile(log, "r").use { file ->
            val len = file.length(); val start = maxOf(0L, len - 65_536L)
            file.seek(start)
            val data = ByteArray((len - start).toInt())
            file.readFully(data)
            // When reading starts mid-file, the partial first line is dropped. With no newline at
            // all, nothing is left.
            val recent = String(data).let { if (start > 0) it.substringAfter('\n', "") else it }
            // The unterminated tail is dropped. An empty result yields one blank line, which
            // handleLine ignores.
            recent.substringBeforeLast('\n', "").lines().takeLast(256).forEach { handleLine(it, muted, true) }
        }
    }

    // Tail the `cleared` feed and drop the matching notification + local ring
    // at once.
    private fun pollCleared() {
        val f = clearedFile
        if (!primed || !f.exists()) return
        val prefs = prefs()
        var offset = prefs.getLong(KEY_CLR_OFFSET, 0L)
        val len = f.length()
        if (len < offset) offset = 0L
        if (len <= offset) return
        val bytes = RandomAccessFile(f, "r").use { raf ->
            raf.seek(offset)
            // Reads the whole unread remainder in one pass, with no size cap.
            val buf = ByteArray((len - offset).toInt())
            val got = raf.read(buf)
            if (got <= 0) return
            var last = got - 1
            while (last >= 0 && buf[last] != '\n'.code.toByte()) last--
            if (last < 0) return
            buf.copyOfRange(0, last + 1)
        }
        // The empty piece after the final newline is skipped by the isEmpty check.
        bytes.toString(Charsets.UTF_8).split("\n").forEach { raw ->
            // Keep only the id before any "||" suffix.
            val id = raw.trim().substringBefore("||").trim()
            // add() returns false for a repeat, so each id is cancelled once per process. This set
            // is never cleared.
            if (id.isEmpty() || !seenCleared.add(id)) return@forEach
            runCatching { nm().cancel(notifId(id)) }
            foregroundRinger.cancel(id)
            ZeroTelecom.endByNotice(id)
        }
        // bytes ends at the last newline, so any partial tail is read next time.
        prefs.edit().putLong(KEY_CLR_OFFSET, offset + bytes.size).apply()
    }

    /** Process one log line; returns false on a temporary pre-insert race. */
    internal fun handleLine(raw: String, muted: String, recoverRing: Boolean = false): Boolean {
        val line = raw.trim()
        // Keep only the part before any "||" suffix.
        val core = line.substringBefore("||").trim()
        if (core.isEmpty()) return true
        val parts = core.split("|")
        if (parts.size < 4) return true
        val dataroot = parts[0].trim()
        val id = parts[1].trim()
        val source = parts[3].trim()
        // An id already in the cleared feed is never raised.
        if (id.isEmpty() || id in seen || id in seenCleared) return true
        // Muted source: drop without marking the id seen.
        if (source.isNotEmpty() && muted.contains(";$source;")) return true
        // Resolve the body/route from the notice record.
        val noticeFile = File(File(this.dataroot, dataroot), "notices/$id")
        val notice =
            if (noticeFile.exists())
                runCatching { JSONObject(noticeFile.readText()) }.getOrNull()
            else null
        if (notice == null) {
            // Record not readable yet: retry later, give up after 5 minutes.
            if (recoverRing) return false
            val at = parts[2].trim().toLongOrNull()
            // The ts field is in epoch seconds. With at = 1000 and now = 1301 s, the line is
            // terminal and leaves pending. A non-numeric ts never becomes terminal.
            val terminal = at != null && System.currentTimeMillis() / 1000 - at > 300
            if (terminal) {
                Log.w("ZeroNotify", "Notice $id unavailable after retry window; retained in canonical feed")
            }
            return terminal
        }
        val kind = notice.optString("kind", "")
        val importance = notice.optString("importance", "normal")
        val route = notice.optString("link", "")
        // With no link, the tap opens the dataroot's own route.
        val link = if (route.isEmpty()) "/$dataroot" else route
        // Only call or high-importance notices whose link is an incoming call
        // ring as a call.
        val incomingCall = (kind == "call" || importance == "high") && incomingCallNotice(link)
        // Recovery re-raises only incoming calls, never messages.
        if (recoverRing && !incomingCall) return true
        val rawPresentation = notice.opt("presentation")
        val presentation = runCatching {
            when (rawPresentation) {
                is JSONObject -> rawPresentation
                is String -> if (rawPresentation.isBlank()) null
                    else JSONObject(rawPresentation)
                else -> null
            }
        }.getOrNull()
        // An SMS retrieval notice handled by SmsRetrieve raises no toast.
        if (kind == "sms_retrieve" && SmsRetrieve.listen(ctx, presentation)) {
            seen.add(id)
            return true
        }
        val text = notice.optString("text", "")
        val decision = notice.optString("attention_decision", "")
        val fromField = notice.optString("from", "")
        // The sender falls back to from, then the line's source, then "Zero".
        val from = if (fromField.isNotEmpty()) fromField else if (source.isNotEmpty()) source else "Zero"
        // Only a `banner`/`critical` decision (or none at all) raises a native toast.
        if (decision.isNotEmpty() && decision != "banner" && decision != "critical") {
            return true
        }
        val isCall = kind == "call" || incomingCall
        // Call notices never count as group notices, so only the call flag applies to them.
        val isGroup = !isCall && kind == "group"
        // Per-kind policy flags, default ON when unset. A "0" silences it.
        if (isCall && prefOff("call")) return true
        if (isGroup && prefOff("group")) return true
        if (!isCall && !isGroup && prefOff("msg")) return true
        val mutedSound = prefOff("sound")
        val hidePreview = prefOff("preview")
        if (incomingCall) raiseCall(id, dataroot, from, text, link, mutedSound, hidePreview, source)
        else raiseMessage(id, from, text, link, source, presentation, mutedSound, hidePreview, isCall)
        // Bound the dedupe set — rotate rather than grow for ever.
        if (seen.size >= 4096) seen.clear()
        seen.add(id)
        return true
    }

    // ── notifications ───────────────────────────────────────────────────
    private fun ensureChannels() {
        // Channels are created only when missing, so settings the user changed on an existing
        // channel are kept.
        val m = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (m.getNotificationChannel(CH_MESSAGE) == null) {
            m.createNotificationChannel(
                NotificationChannel(CH_MESSAGE, "Zero", NotificationManager.IMPORTANCE_DEFAULT))
        }
        if (m.getNotificationChannel(CH_CALL) == null) {
            val ch = NotificationChannel(CH_CALL, "Calls", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "Incoming calls"
            ch.enableVibration(true)
            ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            m.createNotificationChannel(ch)
        }
        // Silent twins used when the sound flag is off: no sound, no vibration.
        // Recreated whenever missing.
        if (m.getNotificationChannel(CH_MESSAGE_SILENT) == null) {
            val ch = NotificationChannel(CH_MESSAGE_SILENT, "Messages (silent)", NotificationManager.IMPORTANCE_LOW)
            ch.enableVibration(false)
            ch.setSound(null, null)
            m.createNotificationChannel(ch)
        }
        if (m.getNotificationChannel(CH_CALL_SILENT) == null) {
            val ch = NotificationChannel(CH_CALL_SILENT, "Calls (silent)", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "Incoming calls (sound off)"
            ch.enableVibration(false)
            ch.setSound(null, null)
            m.createNotificationChannel(ch)
        }
        // Separate channel for update notices.
        if (m.getNotificationChannel(CH_UPDATE) == null) {
            m.createNotificationChannel(
                NotificationChannel(CH_UPDATE, "Updates", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
    }

    private fun nm(): NotificationManager =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Update notice; tapping it opens `tapPath` in-app through the same
    // pending() contract as every other toast.
    fun raiseUpdate(title: String, text: String, tapPath: String = "/node/updates") {
        ensureChannels()
        // Keyed by title, so a new update with the same title replaces the earlier notification.
        val nid = notifId("update:$title")
        val n = Notification.Builder(ctx, CH_UPDATE)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(icon())
            .setAutoCancel(true)
            .setGroup("zero.update.$nid")
            .setContentIntent(pending(tapPath, nid, nid))
            .build()
        nm().notify(nid, n)
    }

    private fun icon(): Int =
        if (ctx.applicationInfo.icon != 0) ctx.applicationInfo.icon
        else android.R.drawable.stat_notify_chat

    /**
     * Masks the hash to 28 bits and sets bit 28, so every id falls in 0x10000000..0x1FFFFFFF and
     * is positive and nonzero. For example, a hash of -1 becomes 0x1FFFFFFF. Different ids can
     * still share a value.
     */
    private fun notifId(id: String): Int = (id.hashCode() and 0x0FFFFFFF) or 0x10000000

    /** PendingIntent that opens `link` in-app AND cancels the notification. The
     *  URI is unique per tap target so FLAG_UPDATE_CURRENT can't collapse taps
     *  on different notices onto the first one (intents that differ only in
     *  extras would otherwise match). */
    private fun pending(link: String, requestCode: Int, cancelId: Int): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).apply {
            action = "com.cyvalin.zero.NOTICE"
            data = Uri.parse("zeronotice://${requestCode}")  // unique per tap target
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_LINK, link)
            putExtra(EXTRA_CANCEL_ID, cancelId)
        }
        return PendingIntent.getActivity(ctx, requestCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun raiseMessage(
        id: String, from: String, text: String, link: String, thing: String,
        presentation: JSONObject?, mutedSound: Boolean, hidePreview: Boolean,
        callActivity: Boolean = false,
    ) {
        val nid = notifId(id)
        // optString returns "" for a missing key, and takeIf turns that into the fallback.
        val title = presentation?.optString("title")?.takeIf { it.isNotBlank() } ?: from
        val shownBody = if (hidePreview) {
            if (callActivity) "Call update" else "New message"
        } else {
            presentation?.optString("body")?.takeIf { it.isNotBlank() } ?: text
        }
        // The presentation's subtitle, when set, replaces the sender line.
        val subtitle = presentation?.optString("subtitle")?.takeIf { it.isNotBlank() }
        val fromBase = subtitle ?: from
        // A fleet sender (fleet:box) is appended as "from Box", unless the
        // sender is a profile.
        val fleet = if (presentation?.optString("sender_kind") == "profile") null
        else thing.takeIf { it.startsWith("fleet:") }
        val origin = fleet?.removePrefix("fleet:")?.takeIf { it.isNotBlank() }
            ?.let { it.substring(0, 1).uppercase() + it.substring(1) }
        val fromLine = if (origin != null) "$fromBase \u00b7 from $origin" else fromBase
        // Action label, notification group and accent colour from the presentation.
        val lbl = presentation?.optString("act")?.takeIf { it.isNotBlank() } ?: "Open"
        val chat = presentation?.optString("group")?.takeIf { it.isNotBlank() } ?: "zero"
        // Only the first comma-separated value is used. An unparseable colour is ignored below.
        val accentHex = presentation?.optString("tint")?.substringBefore(',')
            ?.takeIf { it.isNotBlank() }
        val pi = pending(link, nid, nid)
        val nb = Notification.Builder(ctx, if (mutedSound) CH_MESSAGE_SILENT else CH_MESSAGE)
            .setContentTitle(title)
            .setContentText(shownBody)
            .setSubText(fromLine)
            .setStyle(
                Notification.BigTextStyle()
                    .bigText(shownBody)
                    .setBigContentTitle(title)
                    .setSummaryText(fromLine),
            )
            .setSmallIcon(icon())
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setGroup("zero.$chat")
            .setCategory(if (callActivity) Notification.CATEGORY_CALL else Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(ctx, icon()), lbl, pi,
                ).build(),
            )
        if (accentHex != null) runCatching { nb.setColor(Color.parseColor(accentHex)) }
        nm().notify(nid, nb.build())
    }

    private fun callerName(from: String, text: String, hidePreview: Boolean): String {
        if (hidePreview) return "Incoming call"
        return when {
            // For example, "Box is calling you" becomes "Box".
            text.endsWith(" is calling you") -> text.removeSuffix(" is calling you")
            text.endsWith(" is starting a group call") ->
                text.removeSuffix(" is starting a group call")
            text.isNotEmpty() -> text
            else -> from.ifEmpty { "Zero" }
        }
    }

    private fun raiseCall(
        id: String, thing: String, from: String, text: String, link: String,
        mutedSound: Boolean, hidePreview: Boolean, source: String,
    ) {
        val nid = notifId(id)
        val actions = callNoticeActions(thing, id, link)
        val peer = actions.peer; val callId = actions.callId
        val openLink = actions.ring; val acceptLink = actions.answer
        val declineLink = actions.decline; val endLink = actions.hangup
        // Here `thing` receives the line's dataroot field and `source` its fourth field, as passed
        // from handleLine.
        val cd = File(File(dataroot, peer), "calls/$callId")
        // Ring deadline from the call record; falls back to `at` + 45 s, then
        // to now + 45 s.
        val deadline = runCatching {
            // ring_deadline and at hold epoch seconds. For example, at = 100 and no ring_deadline
            // gives a deadline of 145000 ms.
            File(cd, "ring_deadline").readText().trim().toLong() * 1000L
        }.getOrNull()
            ?: (runCatching { File(cd, "at").readText().trim().toLong() * 1000L + 45_000L }
                .getOrDefault(System.currentTimeMillis() + 45_000L))
        fun ringing(): Boolean {
            if (System.currentTimeMillis() >= deadline) return false
            return runCatching { File(cd, "state").readText().trim() }.getOrNull() == "ringing"
        }
        // The deadline is checked before the state file, so an expired call is dropped even if its
        // state still says "ringing".
        if (!ringing()) return  // already stale; don't raise a dead call
        val main = Handler(Looper.getMainLooper())
        // Checked again on the main thread because time passes before the post runs.
        main.post { if (ringing()) MainActivity.live?.showIncomingCall(openLink) }
        val isVideo = runCatching { File(cd, "kind").readText().trim() }.getOrNull() == "video"
        runCatching {
            ZeroTelecom.reportIncoming(
                ctx, id, callId, peer, callerName(from, text, false),
                acceptLink, declineLink, endLink, isVideo,
            )
        }
        val pi = pending(openLink, nid, nid)
        // Accept and decline flip the low bits of nid to get request codes and URIs distinct from
        // the body tap, so the three PendingIntents stay separate. All three still cancel nid.
        val acceptPi = pending(acceptLink, nid xor 1, nid)
        val declinePi = pending(declineLink, nid xor 2, nid)
        val chan = if (mutedSound) CH_CALL_SILENT else CH_CALL
        // With a usable in-app UI and sound on, the in-app ringer rings while
        // the call is still ringing, alerts are on and the source isn't muted.
        val takeover = !mutedSound && MainActivity.live?.uiUsable() == true &&
            foregroundRinger.start(id, deadline) {
                ringing() &&
                    !prefOff("sound") && !prefOff("call") &&
                    (source.isEmpty() ||
                        !runCatching { mutedFile.readText() }.getOrDefault("").contains(";$source;"))
            }
        fun submit(n: Notification.Builder) {
            // With GROUP_ALERT_SUMMARY, a group child posts silently, so the system sound does not
            // overlap the in-app ringer.
            if (takeover) n.setGroup("zero.foreground.call").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
            try {
                val built = n.build()
                // Repeat the channel sound until handled, unless sound is off
                // or the in-app ringer already rings.
                if (!mutedSound && !takeover) built.flags = built.flags or Notification.FLAG_INSISTENT
                nm().notify(nid, built)
            } catch (failure: RuntimeException) {
                // Stops the in-app ringer if building or posting fails, so it never rings without
                // a notification. The rethrow leaves handleLine before seen.add and aborts poll
                // before the offset is saved, so the line is read again on the next poll.
                foregroundRinger.cancel(id)
                throw failure
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val caller = Person.Builder().setName(callerName(from, text, hidePreview)).build()
            val style = Notification.CallStyle.forIncomingCall(caller, declinePi, acceptPi)
            val full = Notification.Builder(ctx, chan)
                .setSmallIcon(icon())
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setTimeoutAfter(maxOf(1L, deadline - System.currentTimeMillis()))
                .setStyle(style)
            submit(full)
        } else {
            val shownText = if (hidePreview) "Incoming call" else text.ifEmpty { "$from is calling" }
            val full = Notification.Builder(ctx, chan)
                .setContentTitle(shownText)
                .setContentText("Incoming call")
                .setSmallIcon(icon())
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setTimeoutAfter(maxOf(1L, deadline - System.currentTimeMillis()))
                .addAction(Notification.Action.Builder(null, "Accept", acceptPi).build())
                .addAction(Notification.Action.Builder(null, "Decline", declinePi).build())
            submit(full)
        }
    }
}
