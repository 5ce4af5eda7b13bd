package com.cyvalin.zero

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService

/**
 * The in-call service Telecom binds while Zero is the phone app: it reports the calls, their
 * changes and the audio state to SimConference, which drives the SIM AI conference through it.
 */
class SimInCallService : InCallService() {

    private val changes = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = SimConference.update()
        override fun onDetailsChanged(call: Call, details: Call.Details) = SimConference.update()
        override fun onParentChanged(call: Call, parent: Call?) = SimConference.update()
        override fun onChildrenChanged(call: Call, children: List<Call>) = SimConference.update()
        override fun onConferenceableCallsChanged(call: Call, calls: List<Call>) = SimConference.update()
    }

    override fun onCreate() {
        super.onCreate()
        SimConference.service = this
        SimConference.init(this)
    }

    override fun onCallAdded(call: Call) {
        call.registerCallback(changes)
        SimConference.added(call)
    }

    override fun onCallRemoved(call: Call) {
        call.unregisterCallback(changes)
        SimConference.removed(call)
    }

    @Deprecated("Deprecated in Java")
    override fun onCallAudioStateChanged(audioState: CallAudioState) = SimConference.update()

    override fun onDestroy() {
        if (SimConference.service === this) SimConference.service = null
        super.onDestroy()
    }
}
