package com.cyvalin.zero

import android.content.ComponentName
import android.content.Context
import android.media.AudioDeviceInfo
import android.net.Uri
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import androidx.annotation.RequiresApi
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's own registry of self-managed Telecom calls: calls waiting for Telecom to create their
 * [ZeroConnection], the live connections by call id, and the audio route the app wants Telecom
 * to use. Calls go through Zero's self-managed phone account, served by [ZeroConnectionService].
 */
object ZeroTelecom {
    /** A call waiting for its connection; its links are the engine's answer, decline and hang-up. */
    class Pending(
        val cid: String,
        val peer: String,
        val display: String,
        val answer: String,
        val decline: String,
        val hangup: String,
        val video: Boolean,
    )

    private const val CID = "zero.telecom.cid"
    private val pending = ConcurrentHashMap<String, Pending>()
    private val live = ConcurrentHashMap<String, ZeroConnection>()
    /** Calls whose Telecom connection ended; a page that still shows one does not place it again. */
    private val ended = ConcurrentHashMap.newKeySet<String>()
    /** Ring notice id -> call id, for [endByNotice]. */
    private val notices = ConcurrentHashMap<String, String>()
    @Volatile private var registered = false

    /** Route the app wants (a CallAudioState.ROUTE_* value), 0 for none. */
    @Volatile var wantedRoute = 0
    /** Product name of the wanted device, to pick among endpoints of one type. */
    @Volatile var wantedName = ""
    /** Bumped by each new route request. */
    @Volatile var routeGeneration = 0L
    /** Route Telecom last reported. */
    @Volatile var lastAudioRoute: Int? = null
    /** Error of the last endpoint request. */
    @Volatile var lastRouteError: String? = null

    private fun telecom(ctx: Context) = ctx.getSystemService(TelecomManager::class.java)

    /** Zero's self-managed phone account, registered once per process. */
    private fun account(ctx: Context): PhoneAccountHandle {
        val handle = PhoneAccountHandle(ComponentName(ctx, ZeroConnectionService::class.java), "zero")
        if (!registered) {
            telecom(ctx)?.registerPhoneAccount(
                PhoneAccount.builder(handle, "Zero")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED or PhoneAccount.CAPABILITY_VIDEO_CALLING or
                        PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING)
                    .setSupportedUriSchemes(listOf("zero"))
                    .build(),
            )
            registered = true
        }
        return handle
    }

    /** A ringing call from a notice: Telecom is told of it once per call id. */
    fun reportIncoming(
        ctx: Context, noticeId: String, cid: String, peer: String, display: String,
        answer: String, decline: String, hangup: String, video: Boolean,
    ) {
        notices[noticeId] = cid
        if (live.containsKey(cid) || pending.putIfAbsent(cid, Pending(cid, peer, display, answer, decline, hangup, video)) != null) return
        runCatching {
            telecom(ctx)?.addNewIncomingCall(account(ctx), Bundle().apply {
                putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, Bundle().apply { putString(CID, cid) })
                if (video) putInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE, VideoProfile.STATE_BIDIRECTIONAL)
            })
        }.onFailure { pending.remove(cid) }
    }

    /** A live call page: a call answered in the app becomes active; an unknown one is placed. */
    fun noteOutgoing(ctx: Context, cid: String, peer: String, display: String, hangup: String, video: Boolean) {
        live[cid]?.let { if (it.state == Connection.STATE_RINGING) it.setActive(); return }
        if (cid in ended) return
        if (pending.putIfAbsent(cid, Pending(cid, peer, display, "", "", hangup, video)) != null) return
        runCatching {
            telecom(ctx)?.placeCall(Uri.fromParts("zero", cid, null), Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account(ctx))
                putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, Bundle().apply { putString(CID, cid) })
                putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                    if (video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY)
            })
        }.onFailure { pending.remove(cid) }
    }

    /** The ring notice went away: a call still ringing is missed; an answered one stays. */
    fun endByNotice(noticeId: String) {
        val cid = notices.remove(noticeId) ?: return
        pending.remove(cid)
        val conn = live[cid] ?: return
        if (conn.state != Connection.STATE_RINGING) return
        conn.setDisconnected(DisconnectCause(DisconnectCause.MISSED))
        finish(cid, conn)
    }

    /** Ends every Zero call in Telecom (the engine side is closed by the caller). */
    fun endAll() {
        for ((cid, conn) in live) {
            runCatching { conn.setDisconnected(DisconnectCause(DisconnectCause.LOCAL)) }
            finish(cid, conn)
        }
        pending.clear()
        notices.clear()
    }

    fun hasLive(): Boolean = live.isNotEmpty() || pending.isNotEmpty()

    /** The connection Telecom created for [cid]; it takes the wanted route. */
    fun attach(cid: String, conn: ZeroConnection) {
        live[cid] = conn
        conn.applyRoute()
    }

    fun takePending(cid: String): Pending? = pending.remove(cid)

    fun forget(cid: String) {
        pending.remove(cid)
    }

    fun finish(cid: String, conn: ZeroConnection) {
        live.remove(cid, conn)
        ended.add(cid)
        runCatching { conn.destroy() }
    }

    /** Carries out an engine link from Telecom (answer, reject, hang-up) in the main shell. */
    fun deepLink(ctx: Context, link: String) {
        if (link.isEmpty()) return
        val main = MainActivity.live
        if (main != null) main.runOnUiThread { main.scene.load(link) }
        else MainActivity.raiseWithRoute(ctx, link)
    }

    /** The last audio leg left. */
    fun clearRoute() {
        wantedRoute = 0
        wantedName = ""
        lastRouteError = null
    }

    /** The Telecom route of an output device type; null for types Telecom does not route. */
    fun routeForDevice(type: Int): Int? = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> CallAudioState.ROUTE_SPEAKER
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> CallAudioState.ROUTE_EARPIECE
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> CallAudioState.ROUTE_WIRED_HEADSET
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER, AudioDeviceInfo.TYPE_HEARING_AID -> CallAudioState.ROUTE_BLUETOOTH
        else -> null
    }

    /** Wants [route] on [name]; a change starts a new generation. Live connections follow. */
    fun requestRoute(route: Int, name: String) {
        if (route != wantedRoute || name != wantedName) {
            wantedRoute = route
            wantedName = name
            routeGeneration++
        }
        for (conn in live.values) runCatching { conn.applyRoute() }
    }

    fun noteAudioRoute(route: Int) {
        lastAudioRoute = route
    }

    /** The route of a CallEndpoint type; 0 for an unknown one. */
    fun routeOfEndpoint(endpointType: Int): Int = when (endpointType) {
        CallEndpoint.TYPE_EARPIECE -> CallAudioState.ROUTE_EARPIECE
        CallEndpoint.TYPE_SPEAKER -> CallAudioState.ROUTE_SPEAKER
        CallEndpoint.TYPE_WIRED_HEADSET -> CallAudioState.ROUTE_WIRED_HEADSET
        CallEndpoint.TYPE_BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH
        CallEndpoint.TYPE_STREAMING -> CallAudioState.ROUTE_STREAMING
        else -> 0
    }

    /** The endpoint for [route], the one named [name] first. */
    @RequiresApi(34)
    fun endpointFor(endpoints: List<CallEndpoint>, route: Int, name: String): CallEndpoint? {
        val fit = endpoints.filter { routeOfEndpoint(it.endpointType) == route }
        return fit.firstOrNull { it.endpointName.toString() == name } ?: fit.firstOrNull()
    }
}
