/*
 * Wraps one pending call record as a self-managed telecom call: answering, rejecting and hanging
 * up pass the record's answer, decline or hangup value to ZeroTelecom.deepLink, and reject and
 * hang-up also mark the call disconnected and call ZeroTelecom.finish. It also keeps audio on the
 * route in ZeroTelecom.wantedRoute. On Android 14 and later it asks for a matching CallEndpoint;
 * below that, or when no endpoint matches, it calls setAudioRoute. When the platform reports a
 * different route that can still be reached, it asks again, at most three times for each route
 * generation.
 */
package com.cyvalin.zero

import android.content.Context
import android.os.Build
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.DisconnectCause

class ZeroConnection(private val ctx: Context, private val rec: ZeroTelecom.Pending) : Connection() {

    private var reasserts = 0

    /**
     * The last route the platform reported, set only by holdRoute, so applyRoute can skip a
     * request that is already in effect.
     */
    @Volatile private var reportedRoute = 0
    @Volatile internal var requestedEndpointType = 0
        private set
    @Volatile internal var requestedRoute = 0
        private set
    @Volatile internal var routeRequests = 0
        private set

    @Volatile private var endpoints: List<CallEndpoint> = emptyList()

    /**
     * The routeGeneration that the reasserts count belongs to; starting at -1 makes the first
     * mismatch reset the count.
     */
    private var reassertsFor = -1L

    override fun onShowIncomingCallUi() {
    }

    override fun onAnswer() {
        setActive()
        ZeroTelecom.deepLink(ctx, rec.answer)
    }

    override fun onAnswer(videoState: Int) {
        onAnswer()
    }

    override fun onReject() {
        ZeroTelecom.deepLink(ctx, rec.decline)
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        ZeroTelecom.finish(rec.cid, this)
    }

    override fun onDisconnect() {
        ZeroTelecom.deepLink(ctx, rec.hangup)
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        ZeroTelecom.finish(rec.cid, this)
    }

    override fun onAbort() {
        onDisconnect()
    }

    internal fun applyRoute() {
        val want = ZeroTelecom.wantedRoute
        // Zero means no route is wanted, so nothing is requested.
        if (want == 0) return
        // Bluetooth is requested again even when it already looks selected.
        if (want == reportedRoute && want == requestedRoute && want != CallAudioState.ROUTE_BLUETOOTH) return
        routeRequests++
        requestedRoute = want
        // Cleared on each attempt, so it is non-zero only when this attempt chose an endpoint.
        requestedEndpointType = 0
        if (!requestEndpoint(want)) {
            // Fallback when there is no endpoint request; runCatching swallows any failure from
            // the platform call.
            runCatching { setAudioRoute(want) }
        }
    }

    private fun requestEndpoint(want: Int): Boolean {
        // Returning false below API 34 sends applyRoute to setAudioRoute.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
        val ep = ZeroTelecom.endpointFor(endpoints, want, ZeroTelecom.wantedName) ?: return false
        requestedEndpointType = ep.endpointType
        return EndpointRequest.ask(this, ep, ctx.mainExecutor)
    }

    private fun holdRoute(reported: Int, known: Boolean) {
        reportedRoute = reported
        val want = ZeroTelecom.wantedRoute
        // "known" says whether the wanted route is reachable right now; an unreachable route is
        // never re-requested.
        if (want != 0 && reported != want && known) {
            if (reassertsFor != ZeroTelecom.routeGeneration) {
                reassertsFor = ZeroTelecom.routeGeneration
                reasserts = 0
            }
            // With MAX_REASSERTS = 3, the fourth mismatch in the same generation is ignored, and a
            // new generation starts the count again from 0.
            if (++reasserts <= MAX_REASSERTS) applyRoute()
        }
    }

    override fun onCallAudioStateChanged(state: CallAudioState?) {
        state ?: return
        ZeroTelecom.noteAudioRoute(state.route)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The route constants are bit flags, and infix "and" binds tighter than "!=", so this
            // tests whether the wanted route's bit is in the supported mask.
            holdRoute(state.route, state.supportedRouteMask and ZeroTelecom.wantedRoute != 0)
        }
    }

    override fun onAvailableCallEndpointsChanged(available: MutableList<CallEndpoint>) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        val next = available.toList()
        // Lists are compared by type and name only, so a refresh that lists the same devices does
        // not trigger a new route request.
        val same = next.map { it.endpointType to it.endpointName.toString() } ==
            endpoints.map { it.endpointType to it.endpointName.toString() }
        endpoints = next
        if (!same) applyRoute()
    }

    override fun onCallEndpointChanged(callEndpoint: CallEndpoint) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        // On API 34 and later, the route comes from the endpoint type, not from CallAudioState.
        val route = ZeroTelecom.routeOfEndpoint(callEndpoint.endpointType)
        ZeroTelecom.noteAudioRoute(route)
        holdRoute(route, ZeroTelecom.endpointFor(endpoints, ZeroTelecom.wantedRoute, ZeroTelecom.wantedName) != null)
    }

    override fun onStateChanged(state: Int) {
    }

    private companion object {
        const val MAX_REASSERTS = 3
    }
}
