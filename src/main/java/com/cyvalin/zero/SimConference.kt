/*
 * Runs a single two-leg SIM phone attempt on the chosen account. It dials an AI endpoint, sends a
 * PIN as DTMF tones, waits for a local signaling endpoint to report ready, then dials the
 * recipient and asks Telecom to merge both legs into a conference. The attempt is a JSONObject
 * that is written atomically to a journal after each change, so that after process loss `init` can
 * hang up surviving tagged calls instead of redialing. Control arrives from `dispatch` commands,
 * in-call callbacks (`added`, `removed`, `update`) and a one-second `tick` on the main looper,
 * while HTTP requests run on `io` and their results are posted back. `finish` is the exit for
 * every terminal state.
 */
package com.cyvalin.zero

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.AtomicFile
import android.webkit.CookieManager
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the telephony authority for a SIM AI conference. State advances from Telecom
 * callbacks/call states and a local signaling endpoint.
 */
object SimConference {
  /**
   * Extra key that carries the attempt id in the outgoing call extras, so `bind` can recognise
   * this attempt's calls later.
   */
  const val TAG_ID = "com.cyvalin.zero.SIM_SESSION"
  /**
   * Extra key whose value is "ai" or "recipient", naming which leg a call is.
   */
  private const val TAG_LEG = "com.cyvalin.zero.SIM_LEG"
  /**
   * Capability names that `dispatch` matches against the command's "cap" field.
   */
  val CAPS = listOf("sim.start", "sim.end", "sim.observe")

  private val main = Handler(Looper.getMainLooper())
  /**
   * A single thread, so signaling requests run one at a time in the order they were submitted.
   */
  private val io = Executors.newSingleThreadExecutor()

  // Calls currently reported by the in-call service, in arrival order.
  val calls = LinkedHashSet<Call>()

  /**
   * In-call service used to read and set mute; `update` stops after the per-leg checks while this
   * is null.
   */
  var service: SimInCallService? = null
  private var app: Context? = null
  /**
   * Live attempt document. Delayed callbacks compare it by identity (===) with the copy they
   * captured, to tell whether a newer attempt has replaced it.
   */
  private var session: JSONObject? = null
  private var ai: Call? = null
  private var peer: Call? = null
  private var account: PhoneAccountHandle? = null
  /**
   * Mute state from before the AI leg, which `finish` restores; null means it has not been
   * captured yet.
   */
  private var priorMute: Boolean? = null
  /**
   * Set when `init` reloads a non-terminal journal; `bind` and `update` then hang up this
   * attempt's legs instead of advancing it.
   */
  private var recovering = false
  /**
   * Keeps at most one status request outstanding.
   */
  private var pollPending = false
  /**
   * Listener called on each `update` and after each receipt write.
   */
  var changed: (() -> Unit)? = null

  private fun telecom(c: Context) = c.getSystemService(TelecomManager::class.java)!!
  /**
   * Holds the journal and the per-id claim files; `mkdirs` on every call creates the directory
   * when needed.
   */
  private fun privateDir(c: Context) =
    File(c.filesDir, ".zero/state/sim_calls").apply { mkdirs() }
  private fun journal(c: Context) = File(privateDir(c), "active")
  /**
   * Joins the component name and account id with a bar, so accounts saved in a spec or journal can
   * be matched again.
   */
  private fun key(h: PhoneAccountHandle) = "${h.componentName.flattenToString()}|${h.id}"

  fun role(c: Context) = telecom(c)?.defaultDialerPackage == c.packageName

  /**
   * Keeps enabled accounts that are SIM subscriptions and not self-managed. Any exception yields
   * an empty list, which `start` turns into sim_required.
   */
  fun accounts(c: Context): List<PhoneAccountHandle> =
    runCatching {
      telecom(c).callCapablePhoneAccounts.filter { handle ->
        telecom(c).getPhoneAccount(handle)?.let {
          it.isEnabled && it.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION) &&
            !it.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
        } == true
      }
    }.getOrDefault(emptyList())

  /**
   * Builds a snapshot of dialer role, call permission and SIM accounts, writes it atomically to
   * sim_telecom.json and returns it; `dispatch` ignores the returned value.
   */
  fun observation(c: Context): JSONObject {
    val gsm = accounts(c)
    val defaultAccount =
      runCatching { telecom(c).getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL) }.getOrNull()
    return JSONObject()
      .put("default_dialer", role(c))
      .put("call_permission", ContextCompat.checkSelfPermission(
        c, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
      .put("accounts", JSONArray().apply {
        gsm.forEach {
          put(JSONObject()
            .put("id", key(it))
            .put("label", telecom(c).getPhoneAccount(it)?.label?.toString().orEmpty())
            .put("default", it == defaultAccount))
        }
      })
      .put("conference_support", "unknown_until_telecom_exposes_conferenceable_calls")
      .put("at", System.currentTimeMillis() / 1000)
      .also { atomic(File(c.filesDir, ".zero/state/sim_telecom.json"), it.toString()) }
  }
  /**
   * AtomicFile writes to a side file and replaces the target only in `finishWrite`; on failure
   * `failWrite` discards the partial data and the error is rethrown to the caller.
   */
  private fun atomic(file: File, text: String) {
    file.parentFile?.mkdirs()
    val atomic = AtomicFile(file)
    val out = atomic.startWrite()
    try {
      out.write(text.toByteArray(Charsets.UTF_8))
      atomic.finishWrite(out)
    } catch (failure: Throwable) {
      atomic.failWrite(out)
      throw failure
    }
  }

  /**
   * A session already in memory is kept. A missing or unparsable journal leaves session null, and
   * a terminal one is loaded without recovery. A non-terminal one sets recovering, restores mute
   * and account, schedules an 8 s grace finish and starts `tick`.
   */
  fun init(c: Context) {
    app = c.applicationContext
    if (session != null) return
    val saved = runCatching { JSONObject(AtomicFile(journal(c)).openRead()
      .bufferedReader(Charsets.UTF_8).use { it.readText() }) }.getOrNull()
    saved?.let { session = it }
    if (saved == null || saved.optBoolean("terminal")) return
    session = saved
    recovering = true
    priorMute = saved.optBoolean("prior_mute")
    // `singleOrNull` gives null when no account or more than one account matches.
    account = accounts(c).singleOrNull { key(it) == saved.optString("account") }
    // Never redial after process loss: surviving calls are hung up as they are seen,
    // and the attempt is finished after a grace period.
    main.postDelayed({
      // The identity check skips this finish if a newer attempt has replaced the saved one.
      if (session === saved) finish("interrupted", "App restarted; original calls reconciled and ended without redial.")
    }, 8000)
    main.post(tick)
  }

  /**
   * Routes by "cap". "sim.end" acts only when its id equals the current session's id, and unknown
   * caps are ignored.
   */
  fun dispatch(c: Context, cmd: JSONObject) {
    try {
      init(c)
      when (cmd.optString("cap")) {
        "sim.start" -> start(c, cmd)
        "sim.end" -> if (session?.optString("id") == cmd.optString("id")) finish("canceled", "Ended by the owner.")
        "sim.observe" -> observation(c)
      }
    } catch (_: Throwable) {
      // Hang up both legs rather than leave them running after a failure.
      (listOfNotNull(ai, peer)).forEach { call -> runCatching { call.disconnect() } }
    }
  }

  /**
   * Writes the journal and the receipt. It does nothing before `init` or while there is no
   * session.
   */
  private fun persist() {
    val c = app ?: return
    val s = session ?: return
    atomic(journal(c), s.toString())
    persistReceipt(c, s)
  }

  /**
   * The toString round trip makes a separate copy, so the removals do not touch the live session.
   * A null path from `SmsCapability.under` throws.
   */
  private fun persistReceipt(c: Context, s: JSONObject) {
    // The receipt copy drops the PIN, the endpoint and the signal path before it is written.
    val receipt = JSONObject(s.toString())
    receipt.remove("pin")
    receipt.remove("endpoint")
    receipt.remove("signal")
    val container = File(c.filesDir, "zero.9.data").let { SmsCapability.under(it, s.getString("receipt")) }
      ?: throw IllegalStateException("Invalid receipt")
    atomic(container, receipt.toString()); NodeMaintenance.poke(); changed?.invoke()
  }

  /**
   * Each failed check returns silently, before any claim or receipt is written.
   */
  private fun start(c: Context, cmd: JSONObject) {
    val id = cmd.optString("id").takeIf(SimConferencePolicy.id::matches) ?: return
    val container = File(c.filesDir, "zero.9.data").let { SmsCapability.under(it, cmd.optString("spec")) } ?: return
    val spec = runCatching { JSONObject(container.readText()) }.getOrNull() ?: return
    if (spec.optString("id") != id || !SimConferencePolicy.recipient.matches(spec.optString("to"))) return
    val endpoint = cmd.optString("endpoint").takeIf(SimConferencePolicy.number::matches) ?: return
    val pin = cmd.optString("pin").takeIf(SimConferencePolicy.pin::matches) ?: return
    val object_ = spec.optString("object").takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,128}")) } ?: return
    // For example, object "abc" and id "X" give "abc/sim_calls/X/native.json".
    val receipt = "$object_/sim_calls/$id/native.json"
    // The claim file keeps an attempt id from being started twice.
    val claim = File(privateDir(c), "$id.claim")
    if (claim.exists()) return
    val handle = accounts(c).singleOrNull { key(it) == spec.optString("account") }
    // The deadline is 300000 ms, the five minutes that `tick` reports as duration_limit.
    val receiptDocument = JSONObject(spec.toString())
      .put("receipt", receipt)
      .put("signal", "/$object_/sim_signal")
      .put("endpoint", cmd.getString("endpoint"))
      .put("pin", cmd.getString("pin"))
      .put("terminal", false).put("state", "preparing")
      .put("deadline", System.currentTimeMillis() + 300000L)
      .put("phase_at", System.currentTimeMillis()).put("ai_dialed", false).put("recipient_dialed", false)
      .put("merged", false).put("audio_flow", "unverified").put("conversation", "unverified")
    // The claim is written before the busy check, so an id rejected as busy cannot be started
    // later either.
    atomic(claim, id)
    // A telephone authority may own at most one attempt. An overlapping later manifest gets
    // its own terminal receipt; it must never replace the active journal/adapter/endpoint.
    if (session?.optBoolean("terminal") == false) {
      receiptDocument.put("terminal", true).put("state", "busy")
        .put("cleanup", "no_legs_dialed").put("note", "Another SIM calling attempt is in progress.")
        .put("ended_at", System.currentTimeMillis() / 1000)
      persistReceipt(c, receiptDocument)
      // The end signal uses the rejected document's own signal path and id.
      io.execute { signal(receiptDocument, "end") }
      return
    }
    session = receiptDocument
    recovering = false
    account = handle; ai = null; peer = null; priorMute = null
    // The new attempt is journaled before the checks below, so each refusal still ends in a
    // persisted terminal state through `finish`.
    persist()
    if (!role(c) || ContextCompat.checkSelfPermission(
        c, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
      finish("consent_required", "Approve Zero as the phone app and allow calls in SIM calling setup."); return
    }
    if (handle == null) { finish("sim_required", "Choose an enabled SIM account in SIM calling setup."); return }
    if (calls.any { it.state != Call.STATE_DISCONNECTED } || telecom(c).isInCall || ZeroTelecom.hasLive()) {
      finish("busy", "Another call is already in progress."); return
    }
    // The phase is set before dialing so that `tick` times "ai_dialing" from this moment.
    transition("ai_dialing")
    place(cmd.getString("endpoint"), "ai")
    main.post(tick)
  }

  /**
   * Resets "phase_at", the clock that `tick` uses for per-phase timeouts.
   */
  private fun transition(state: String) { session?.put("state", state)?.put("phase_at", System.currentTimeMillis()); persist() }
  /**
   * The dialed flag is persisted before `placeCall`, so a crash after dialing never redials that
   * leg. A missing account finishes as sim_lost.
   */
  private fun place(number: String, leg: String) {
    val c = app ?: return; val s = session ?: return; val h = account ?: return finish("sim_lost", "The selected SIM is no longer available.")
    if (s.optBoolean(if (leg == "ai") "ai_dialed" else "recipient_dialed")) return
    s.put(if (leg == "ai") "ai_dialed" else "recipient_dialed", true); persist()
    try {
      telecom(c).placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null), Bundle().apply {
        putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, h)
        putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, Bundle().apply {
          putString(TAG_ID, s.getString("id")); putString(TAG_LEG, leg)
        })
      })
    } catch (_: Exception) { finish("dial_failed", "Android refused the $leg telephone leg.") }
  }

  fun added(c: Call) { calls.add(c); bind(c); update() }
  /**
   * Tags are read from intent extras first, then from call extras. A tagged leg of a terminal or
   * recovering attempt is hung up as soon as it is seen.
   */
  private fun bind(c: Call) {
    val s = session
    val details = c.details ?: return
    val observedId = details.intentExtras?.getString(TAG_ID) ?: details.extras?.getString(TAG_ID)
    val leg = details.intentExtras?.getString(TAG_LEG) ?: details.extras?.getString(TAG_LEG)
    if (s != null && observedId == s.optString("id")) {
      if (leg == "ai") ai = c; if (leg == "recipient") peer = c
      if ((s.optBoolean("terminal") || recovering) && c.state != Call.STATE_DISCONNECTED) { c.disconnect(); return }
    } else if (observedId != null && observedId.matches(SimConferencePolicy.id)) {
      // Calls tagged with an already claimed attempt that is not the current one are hung up.
      val c2 = app ?: return
      if (File(privateDir(c2), "$observedId.claim").exists() && c.state != Call.STATE_DISCONNECTED) {
        c.disconnect()
      }
    }
  }
  fun removed(c: Call) { calls.remove(c); update() }

  /**
   * The state machine, rerun on each callback, tick and poll result. In order it rebinds calls,
   * checks accounts and disconnects, ends on foreign calls, enforces mute, schedules the PIN,
   * dials the recipient and handles the merge.
   */
  fun update() {
    changed?.invoke()
    val s = session ?: return
    calls.toList().forEach(::bind)
    if (s.optBoolean("terminal")) return
    if (recovering) { ai?.disconnect(); peer?.disconnect(); return }
    listOf(ai to "ai", peer to "recipient").forEach { (call, leg) ->
      call ?: return@forEach
      val details = call.details ?: return@forEach
      val actualAccount = details.accountHandle
      // A leg on a different account than the chosen SIM ends the attempt.
      if (actualAccount != null && actualAccount != account)
        return finish("account_mismatch", "The $leg leg used a different phone account.")
      // Keys become "ai_active" or "recipient_active", each set once with its time.
      if (call.state == Call.STATE_ACTIVE && !s.optBoolean("${leg}_active")) {
        s.put("${leg}_active", true).put("${leg}_active_at", System.currentTimeMillis() / 1000); persist()
      }
      // Either leg disconnecting ends the attempt, for example as "recipient_ended".
      if (call.state == Call.STATE_DISCONNECTED) {
        val cause = details.disconnectCause
        s.put("disconnect_code", cause.code)
          .put("disconnect_reason", cause.reason.orEmpty())
        return finish("${leg}_ended", "The $leg leg ended: ${cause.label ?: cause.code}. Conversation evidence is reported separately.")
      }
    }
    val svc = service ?: return
    // True while a dialed leg has no matching Call yet. Untagged dialing or active calls are then
    // tolerated because one may be that leg, but ringing calls still count.
    val foreign = (s.optBoolean("ai_dialed") && ai == null) || (s.optBoolean("recipient_dialed") && peer == null)
    // After a merge request, the conference call Telecom creates is not treated as foreign.
    if (calls.any { it !== ai && it !== peer && it !== ai?.parent && it !== peer?.parent &&
        (!s.optBoolean("merge_requested") || it.details?.hasProperty(Call.Details.PROPERTY_CONFERENCE) != true) &&
        (it.state == Call.STATE_RINGING || (!foreign && it.state in listOf(
          Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_ACTIVE))) }) {
      // Another ringing or live call ends the AI attempt.
      return finish("interrupted", "Another telephone call needs the phone; the AI conference was ended.")
    }
    // The microphone is kept muted while the AI leg exists.
    if (ai != null) {
      // Captured once and persisted, so a recovered session can restore it.
      if (priorMute == null) { priorMute = svc.callAudioState?.isMuted == true; s.put("prior_mute", priorMute); persist() }
      val audio = svc.callAudioState
      // Before the recipient is dialed, an unmuted microphone is muted and the rest waits for the
      // next update. After the recipient is dialed, losing mute ends both legs.
      if (audio?.isMuted != true) {
        if (s.optBoolean("recipient_dialed"))
          return finish("mute_lost", "Local microphone mute was lost; both legs were ended.")
        svc.setMuted(true)
        return
      }
    }
    // The PIN is sent shortly after the AI leg becomes active.
    if (s.optString("state") == "ai_dialing" && ai?.state == Call.STATE_ACTIVE) {
      transition("ai_authenticating"); main.postDelayed({
        if (session === s && !s.optBoolean("terminal")) sendPin(s)
      }, 1800)
    }
    // "endpoint_ready" is set by `poll`. The AI call's presence, mute, account and hold
    // capabilities are passed to `mayDialRecipient`.
    if (s.optBoolean("endpoint_ready") && !s.optBoolean("recipient_dialed")) {
      val aiCall = ai ?: return
      val callOk = SimConferencePolicy.mayDialRecipient(
        aiCall in calls && aiCall.state == Call.STATE_ACTIVE,
        true, svc.callAudioState?.isMuted == true,
        aiCall.details.accountHandle == account,
        aiCall.details.can(Call.Details.CAPABILITY_HOLD) && aiCall.details.can(Call.Details.CAPABILITY_SUPPORT_HOLD))
      if (!callOk) return finish("unsupported", "Telecom did not expose a muted, hold-capable SIM AI call.")
      transition("recipient_dialing"); place(s.getString("to"), "recipient")
    }
    val aiCall = ai
    val peerCall = peer
    if (aiCall != null && peerCall != null && aiCall.details.accountHandle == account &&
        peerCall.details.accountHandle == account) {
      val parent = aiCall.parent
      val peerParent = peerCall.parent
      // True only when the AI leg's parent lists both legs among its children.
      val parentMerged = parent?.children?.containsAll(listOf(aiCall, peerCall)) == true
      if (SimConferencePolicy.merged(
          parent, peerParent, parentMerged, parent?.state == Call.STATE_ACTIVE
        )) {
        if (!s.optBoolean("merged")) {
          s.put("merged", true).put("merged_at", System.currentTimeMillis() / 1000)
          transition("merged")
        }
      } else if (peerCall.state == Call.STATE_ACTIVE && !s.optBoolean("merge_requested") &&
        (aiCall.conferenceableCalls.contains(peerCall) || peerCall.conferenceableCalls.contains(aiCall))) {
        // Ask Telecom to merge once the recipient answers and either leg lists the other as conferenceable.
        s.put("merge_requested", true); transition("merging")
        if (aiCall.conferenceableCalls.contains(peerCall)) aiCall.conference(peerCall)
        else peerCall.conference(aiCall)
      }
      // Once merged, a missing parent or a recipient under a different parent ends the attempt.
      if (s.optBoolean("merged") && (parent == null || peerCall.parent !== parent))
        finish("conference_lost", "Telecom no longer reports both legs in the same conference.")
    }
  }
  /**
   * "pin_sent" is persisted first, so repeated updates or a recovery never send the PIN again.
   */
  private fun sendPin(s: JSONObject) {
    if (s.optBoolean("pin_sent")) return
    s.put("pin_sent", true); persist()
    sendPinDigit(s, "${s.getString("pin")}#", 0)
  }
  /**
   * Each digit plays for 120 ms and is followed by a 100 ms gap. PIN "1234" becomes "1234#", five
   * tones over about 1.1 s. Sending stops if the session changes, ends, or the AI leg stops being
   * active.
   */
  private fun sendPinDigit(sess: JSONObject, pin: String, index: Int) {
    if (session !== sess || sess.optBoolean("terminal")) return
    if (ai?.state != Call.STATE_ACTIVE || index == pin.length) return
    ai?.playDtmfTone(pin[index])
    main.postDelayed({
      ai?.stopDtmfTone()
      main.postDelayed({ sendPinDigit(sess, pin, index + 1) }, 100)
    }, 120)
  }

  /**
   * The loop reposts itself every 1000 ms, and each terminal path returns before reposting, so it
   * stops once the attempt ends.
   */
  private val tick = object : Runnable {
    override fun run() {
      val s = session ?: return
      if (s.optBoolean("terminal")) return
      val now = System.currentTimeMillis()
      if (now >= s.optLong("deadline"))
        return finish("duration_limit", "The five-minute limit was reached.")
      // For example, 46 s spent in "ai_dialing" exceeds 45000 ms and ends as timeout.
      val phaseTimeout = when (s.optString("state")) {
        "ai_dialing" -> 45000L
        "ai_authenticating" -> 40000L
        // An answered recipient has the merge grace below instead.
        "recipient_dialing" -> if (peer?.state == Call.STATE_ACTIVE) Long.MAX_VALUE else 45000L
        "merging" -> 15000L
        else -> Long.MAX_VALUE
      }
      if (now - s.optLong("phase_at") > phaseTimeout)
        return finish("timeout", "Timed out in ${s.optString("state")}; this attempt will not redial.")
      // An answered recipient leg that has not become mergeable 12 s after the answer ends the
      // attempt; the answer is the first tick that sees the leg active.
      if (peer?.state == Call.STATE_ACTIVE && !s.has("recipient_answered_at")) s.put("recipient_answered_at", now)
      if (peer?.state == Call.STATE_ACTIVE && !s.optBoolean("merge_requested") &&
          now - s.optLong("recipient_answered_at") > 12000) {
        return finish("merge_unsupported", "The carrier exposed no conferenceable pair of SIM calls.")
      }
      update()
      // The poll runs only when `update` left the attempt live.
      if (!s.optBoolean("terminal")) poll(s)
      main.postDelayed(this, 1000)
    }
  }

  /**
   * Asks with op "merged" once merged, otherwise "status". A null reply starts a network-loss
   * clock and more than 12 s of failures ends the attempt. "ready" sets "endpoint_ready" once and
   * reruns `update` so the recipient is dialed without waiting for a tick.
   */
  private fun poll(s: JSONObject) {
    if (pollPending) return
    pollPending = true
    io.execute {
      val remote = signal(s, if (s.optBoolean("merged")) "merged" else "status")
      main.post {
        pollPending = false
        if (session !== s || s.optBoolean("terminal")) return@post
        if (remote == null) {
          // Defaulting to now and storing it keeps the time of the first failure across later
          // failures.
          val first = s.optLong("network_lost_at", System.currentTimeMillis()).also {
            s.put("network_lost_at", it) }
          if (System.currentTimeMillis() - first > 12000)
            finish("network_lost", "Could not verify the AI endpoint; both telephone legs were ended.")
          return@post
        } else s.remove("network_lost_at")
        // "ended" or "failed" from the endpoint finishes with the endpoint's own note when it
        // gives one.
        if (remote.optString("state") in listOf("ended", "failed")) {
          finish("endpoint_ended",
            remote.optString("note", "The AI telephone endpoint ended."))
        } else if (remote.optString("state") == "ready" && !s.optBoolean("endpoint_ready")) {
          s.put("endpoint_ready", true); persist(); update()
        }
      }
    }
  }

  /**
   * POSTs to the loopback port from `Node.port`, using the session's signal path with id and op in
   * the query, with redirects off. The reply is cut to 32768 characters before parsing, and any
   * failure returns null.
   */
  private fun signal(s: JSONObject, operation: String): JSONObject? {
    val c = app ?: return null
    return runCatching {
      val url = "http://127.0.0.1:${Node.port(c)}${s.getString("signal")}?id=${s.getString("id")}&op=$operation"
      val connection = URL(url).openConnection() as HttpURLConnection
      try {
        connection.requestMethod = "POST"; connection.connectTimeout = 2000; connection.readTimeout = 6000
        connection.instanceFollowRedirects = false
        // The local daemon is sent the WebView's cookie for this address.
        val cookie = CookieManager.getInstance().getCookie(url)
        if (cookie != null) connection.setRequestProperty("Cookie", cookie)
        connection.setRequestProperty("Accept", "application/json")
        JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText().take(32768) })
      } finally { connection.disconnect() }
    }.getOrNull()
  }

  /**
   * Repeat calls do nothing. The terminal state is persisted before hanging up, so a crash during
   * cleanup never resumes the attempt.
   */
  private fun finish(state: String, note: String) {
    val s = session ?: return
    if (s.optBoolean("terminal")) return
    s.put("terminal", true).put("state", state).put("note", note)
      .put("ended_at", System.currentTimeMillis() / 1000)
    persist()
    // The conference parent is included only when both legs share it.
    val first = ai; val second = peer; val parent = first?.parent?.takeIf { it === second?.parent }; val restore = priorMute
    // Retries once a second for up to 15 more passes. "cleanup" records pending,
    // unverified_telecom_delivery (a dialed leg was never matched) or telecom_disconnected.
    fun disconnect(expected: Set<Call>, attempts: Int) {
      expected.forEach { if (it.state != Call.STATE_DISCONNECTED) runCatching { it.disconnect() } }
      val pending = expected.any { it.state != Call.STATE_DISCONNECTED && it in calls }
      val neverResolved = (s.optBoolean("ai_dialed") && first == null) ||
        (s.optBoolean("recipient_dialed") && second == null)
      s.put("cleanup", if (pending) "pending" else if (neverResolved) "unverified_telecom_delivery" else "telecom_disconnected")
      if (!pending && (session === s || session?.optBoolean("terminal") == true)) {
        // Restore the microphone only when no other live call is left.
        val blocked = calls.any { it !in expected && it.state != Call.STATE_DISCONNECTED }
        if (!blocked) restore?.let { service?.setMuted(it) }
      }
      // If another attempt has taken over, only this attempt's receipt is written, leaving the new
      // journal intact.
      if (session === s) persist() else app?.let { persistReceipt(it, s) }
      if (pending && attempts > 0) main.postDelayed({ disconnect(expected, attempts - 1) }, 1000)
    }
    disconnect(listOfNotNull(first, second, parent).toSet(), 15)
    io.execute { signal(s, "end") }
    // The PIN is removed and persisted as soon as cleanup starts.
    s.remove("pin"); persist()
  }
}
