package com.cyvalin.zero

import android.content.Context
import android.view.View
import org.json.JSONObject

/**
 * One call's audio leg, as the view a call page places: an [AudioBridge] from the shared
 * microphone to the engine's ingress [inP] and from the downlink [outP] to the speaker. The
 * microphone joins once [requestPerms] grants it.
 */
internal class ZeroAudioCallView(
    ctx: Context,
    callId: String,
    inP: Int,
    outP: Int,
    speaker: Boolean,
    private val requestPerms: ((Boolean) -> Unit) -> Unit,
) : View(ctx) {
    private val bridge = AudioBridge(ctx, audioIn = inP, audioOut = outP)

    /** Owned by [CallHost]: leaving the window does not stop the leg. */
    var managed = false

    /** Speaker or earpiece; a change moves the running leg. */
    var speaker = speaker
        set(on) {
            if (on == field) return
            field = on
            bridge.setSpeaker(on)
        }

    fun startLeg() {
        bridge.start(speaker)
        requestPerms { granted -> if (granted) bridge.startCapture() }
    }

    fun stopLeg() = bridge.stop()

    fun observation(): JSONObject = bridge.observation()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!managed) stopLeg()
    }
}
