/*
 * Turns a platform connection request into a ZeroConnection. It reads a call id from the request
 * and claims the pending record for that id; with no id or no record, it returns null. It then
 * builds a self-managed VoIP connection, marks it ringing, or dialing then active, and calls
 * ZeroTelecom.attach with it. When the platform reports that creation failed, the id is passed to
 * ZeroTelecom.forget.
 */
package com.cyvalin.zero

import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile

class ZeroConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest?): Connection? {
        val cid = cidOf(request, TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: return null
        val rec = ZeroTelecom.takePending(cid) ?: return null
        return build(rec).also {
            it.setRinging()
            ZeroTelecom.attach(cid, it)
        }
    }

    override fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest?) {
        cidOf(request, TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)?.let(ZeroTelecom::forget)
    }

    override fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest?): Connection? {
        // cidOf reads the address only when extras are missing entirely, so this also covers
        // extras that lack the id key.
        val cid = cidOf(request, TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)
            ?: request?.address?.schemeSpecificPart
            ?: return null
        val rec = ZeroTelecom.takePending(cid) ?: return null
        return build(rec).also {
            it.setDialing()
            // Outgoing calls go active at once, with no wait for the far end.
            it.setActive()
            ZeroTelecom.attach(cid, it)
        }
    }

    override fun onCreateOutgoingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest?) {
        val cid = cidOf(request, TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)
            ?: request?.address?.schemeSpecificPart
        cid?.let(ZeroTelecom::forget)
    }

    // The address is only consulted when the request carries no extras at all.
    private fun cidOf(request: ConnectionRequest?, extras: String): String? {
        val bundle = request?.extras
        if (bundle != null) {
            // The id in the nested extras bundle wins over a top-level key.
            return bundle.getBundle(extras)?.getString("zero.telecom.cid")
                ?: bundle.getString("zero.telecom.cid")
        }
        return request?.address?.schemeSpecificPart
    }

    private fun build(rec: ZeroTelecom.Pending): ZeroConnection {
        return ZeroConnection(applicationContext, rec).apply {
            connectionProperties = Connection.PROPERTY_SELF_MANAGED
            setAudioModeIsVoip(true)
            connectionCapabilities =
                Connection.CAPABILITY_HOLD or
                Connection.CAPABILITY_SUPPORT_HOLD or
                Connection.CAPABILITY_MUTE
            // The peer becomes the scheme-specific part of a "zero" URI, the same part the
            // outgoing path falls back to when reading a call id.
            setAddress(Uri.fromParts("zero", rec.peer, null), TelecomManager.PRESENTATION_ALLOWED)
            setCallerDisplayName(rec.display, TelecomManager.PRESENTATION_ALLOWED)
            videoState = if (rec.video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
        }
    }
}
