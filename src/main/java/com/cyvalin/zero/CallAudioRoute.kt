package com.cyvalin.zero

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Output-route arbitration for calls: the ref-counted communication mode, the chosen output device
 * and the routing of attached tracks. API 31+ uses the communication-device API; older versions fall
 * back to best-effort legacy SCO/speakerphone calls. Television stays out of communication mode and
 * device routing.
 */
object CallAudioRoute {
    /**
     * Number of enter calls not yet matched by leave; route changes apply only while this is above
     * zero.
     */
    private var refs = 0
    private val tracks = mutableSetOf<AudioTrack>()
    private var chosen: AudioDeviceInfo? = null
    private var deviceCallback: AudioDeviceCallback? = null
    /**
     * Marks savedMode and savedSpeaker as holding a snapshot; they are taken only when this is
     * false, so nested enters never overwrite the pre-call state.
     */
    private var routeSaved = false
    private var savedMode = AudioManager.MODE_NORMAL
    private var savedSpeaker = false
    /**
     * Read by applyRoute for the automatic pick whenever no device is explicitly chosen.
     */
    @Volatile
    private var speakerOn = false

    /** Connected output devices. API 31+ (not television) is the live `availableCommunicationDevices`;
     *  otherwise `getDevices(OUTPUTS)` filtered to call-capable types, with A2DP only on television. */
    internal fun outputs(ctx: Context): List<AudioDeviceInfo> {
        val a = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return if (Build.VERSION.SDK_INT >= 31 && !AudioBridge.isTelevision(ctx)) {
            // The single truth — a device that vanished isn't listed, so we never present a ghost.
            a.availableCommunicationDevices
        } else {
            val out = a.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val types = setOf(
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC,
                AudioDeviceInfo.TYPE_HDMI_EARC,
            )
            out.filter {
                // A2DP is dropped everywhere except television.
                it.type in types && (AudioBridge.isTelevision(ctx) || it.type != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
            }
        }
    }

    /** Human label for a route option: the device kind with the product name as context where richer.
     *  Bluetooth shows as "Bluetooth · Buds", not the cryptic product name alone. */
    internal fun outputLabel(device: AudioDeviceInfo): String = when (device.type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Earpiece"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> "Bluetooth · ${device.productName}"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Headphones · ${device.productName}"
        else -> device.productName.toString()
    }

    /** The explicitly chosen output device ID, or `-1` for automatic route selection. */
    internal fun selectedOutput(): Int = chosen?.id ?: -1

    /** Select an output — `-1` auto, else a device id validated against [outputs]. Applies at once
     *  to the communication device and any live tracks. Returns false for an unknown/vanished id,
     *  or when the device rejects the route (the previous choice is then restored). */
    @Synchronized
    internal fun selectOutput(ctx: Context, id: Int): Boolean {
        // An unknown id returns false before any state changes; -1 maps to null, meaning
        // automatic.
        val target = if (id == -1) null else outputs(ctx).firstOrNull { it.id == id } ?: return false
        val previous = chosen
        chosen = target
        // On rejection the previous choice is put back and reapplied, and the result of that
        // second attempt is ignored.
        return if (applyRoute(ctx)) true else {
            chosen = previous
            applyRoute(ctx)
            false
        }
    }

    @Synchronized
    internal fun attach(ctx: Context, track: AudioTrack) {
        // Applying at once makes a new track follow the current pick; with no call it is only
        // recorded.
        tracks += track
        applyRoute(ctx)
    }

    @Synchronized
    internal fun detach(track: AudioTrack) {
        // The track keeps whatever preferred device was last set on it.
        tracks -= track
    }

    /** Automatic route pick: the first personal device in [types] (Bluetooth/BLE headset, hearing aid,
     *  wired or USB), else the speaker or earpiece as [speaker] asks, if present. */
    internal fun preferredType(types: List<Int>, speaker: Boolean): Int? {
        val personal = setOf(
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_HEARING_AID,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )
        val pref = if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        // List order decides among personal devices, e.g. [SPEAKER, WIRED_HEADSET, SCO] gives
        // WIRED_HEADSET. Null when no personal device exists and the requested built-in one is
        // absent.
        return types.firstOrNull { it in personal } ?: pref.takeIf { it in types }
    }

    /** Take the communication route (ref-counted). [speaker] is the INITIAL endpoint
     *  (Phone=false, Speaker=true); afterward [setSpeaker]/[selectOutput] change it, and device
     *  changes re-apply the route. */
    @Synchronized
    internal fun enter(ctx: Context, speaker: Boolean) {
        // Without an AudioManager the ref count is left unchanged.
        val a = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // Every enter, nested or not, overwrites the speaker preference.
        speakerOn = speaker
        if (refs == 0) {
            // An explicit choice from an earlier session never carries into a new one.
            chosen = null
            // Snapshot the pre-call mode and speakerphone state once, for [leave] to restore.
            if (!routeSaved) {
                savedMode = a.mode
                savedSpeaker = legacySpeakerOn(a)
                routeSaved = true
            }
            // Television stays out of communication mode.
            if (!AudioBridge.isTelevision(ctx))
                runCatching { a.mode = AudioManager.MODE_IN_COMMUNICATION }
            // @Synchronized on an object locks the object itself, so these callbacks share one
            // lock with the public methods.
            deviceCallback = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) {
                    synchronized(CallAudioRoute) { applyRoute(ctx) }
                }
                override fun onAudioDevicesRemoved(removed: Array<AudioDeviceInfo>) {
                    synchronized(CallAudioRoute) { applyRoute(ctx) }
                }
            }.also { a.registerAudioDeviceCallback(it, Handler(Looper.getMainLooper())) }
        }
        // Counted before applying, because applyRoute does nothing while refs is zero.
        refs++
        applyRoute(ctx)
    }

    /** The ONE speaker/earpiece switch. Speaker picks the built-in speaker; otherwise the earpiece on
     *  television, else the automatic non-speaker pick. Applies at once while a call holds the route. */
    @Synchronized
    internal fun setSpeaker(ctx: Context, on: Boolean) {
        speakerOn = on
        val outs = outputs(ctx)
        val type = when {
            on -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            AudioBridge.isTelevision(ctx) -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            else -> preferredType(outs.map { it.type }, false)
        }
        // Null when no type was found or that type isn't connected, which falls back to the
        // automatic pick.
        chosen = outs.firstOrNull { type != null && it.type == type }
        if (refs > 0) applyRoute(ctx)
    }

    /** Leave ONE participant. The final leave restores route + mode (ref-counted, idempotent). */
    @Synchronized
    internal fun leave(ctx: Context) {
        // Extra leaves are ignored, so refs never goes negative.
        if (refs == 0) return
        refs--
        if (refs > 0) return
        // Telecom's route is cleared even if the AudioManager is unavailable.
        ZeroTelecom.clearRoute()
        val a = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // Stop following device changes.
        deviceCallback?.let(a::unregisterAudioDeviceCallback)
        deviceCallback = null
        chosen = null
        // Without a snapshot there is nothing to restore.
        if (!routeSaved) return
        // Restore the pre-call route state.
        if (!AudioBridge.isTelevision(ctx)) {
            if (Build.VERSION.SDK_INT >= 31) runCatching { a.clearCommunicationDevice() }
            else {
                // A failing SCO stop must not leave speakerphone owned by this dead call.
                runCatching {
                    @Suppress("DEPRECATION") a.stopBluetoothSco()
                    @Suppress("DEPRECATION") a.isBluetoothScoOn = false
                }
                setLegacySpeaker(a, savedSpeaker)
            }
        }
        // A saved call mode is restored as NORMAL so leaving never puts the device back into a
        // call mode.
        val restoredMode = if (savedMode == AudioManager.MODE_IN_CALL || savedMode == AudioManager.MODE_IN_COMMUNICATION)
            AudioManager.MODE_NORMAL else savedMode
        runCatching { a.mode = restoredMode }
        // Cleared so the next first enter takes a fresh snapshot.
        routeSaved = false
    }

    /** With no call holding the route (API 31+, not television), drop a leftover communication mode
     *  unless a live call still exists: end telecom calls, clear the communication device and return
     *  to normal mode. */
    @Synchronized
    internal fun settleIdle(ctx: Context) {
        if (refs > 0 || Build.VERSION.SDK_INT < 31 || AudioBridge.isTelevision(ctx)) return
        val a = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        if (a.mode != AudioManager.MODE_IN_COMMUNICATION || LiveCallLeave.anyLive(ctx)) return
        // Each step is guarded separately so one failure doesn't skip the rest.
        runCatching { ZeroTelecom.endAll() }
        runCatching { a.clearCommunicationDevice() }
        runCatching { a.mode = AudioManager.MODE_NORMAL }
    }

    /** Re-validate the chosen device against the CONNECTED devices (or pick one automatically) and
     *  apply it to telecom, the communication device and all tracks. False when a device rejects it. */
    private fun applyRoute(ctx: Context): Boolean {
        // With no call holding the route nothing is applied, and success is reported.
        if (refs == 0) return true
        val a = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val outs = outputs(ctx)
        // Matching on type and product name as well as id keeps a reused id from passing as the
        // old device. A vanished choice becomes null and the automatic pick applies.
        val choice = chosen?.let { prev -> outs.firstOrNull { it.id == prev.id && it.type == prev.type && it.productName == prev.productName } }
        chosen = choice
        // On television with no explicit choice the pick stays null, which clears each track's
        // preferred device.
        val pick = choice ?: if (!AudioBridge.isTelevision(ctx)) {
            val type = preferredType(outs.map { it.type }, speakerOn)
            outs.firstOrNull { type != null && it.type == type }
        } else null
        if (!AudioBridge.isTelevision(ctx)) {
            pick?.let { device ->
                ZeroTelecom.routeForDevice(device.type)
                    ?.let { ZeroTelecom.requestRoute(it, device.productName?.toString().orEmpty()) }
            }
            if (Build.VERSION.SDK_INT >= 31 && pick != null) {
                // Only change the communication device when it differs.
                val current = a.communicationDevice
                if (current == null || current.id != pick.id || current.type != pick.type)
                    // A rejected device returns before any track is touched.
                    if (!runCatching { a.setCommunicationDevice(pick) }.getOrDefault(false)) return false
            } else {
                // Before API 31, or with nothing picked: legacy BT-SCO + speakerphone, best effort.
                runCatching {
                    if (pick?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) { a.startBluetoothSco(); a.isBluetoothScoOn = true }
                    else { a.stopBluetoothSco(); a.isBluetoothScoOn = false }
                }
                setLegacySpeaker(a, pick?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            }
        }
        // map runs over every track before all, so one failure doesn't skip the rest; no tracks
        // gives true.
        return tracks.map { runCatching { it.setPreferredDevice(pick) }.getOrDefault(false) }.all { it }
    }

    private fun setLegacySpeaker(a: AudioManager, on: Boolean) {
        runCatching { @Suppress("DEPRECATION") a.isSpeakerphoneOn = on }
    }

    /**
     * Reads false when the query throws.
     */
    private fun legacySpeakerOn(a: AudioManager): Boolean =
        runCatching { @Suppress("DEPRECATION") a.isSpeakerphoneOn }.getOrDefault(false)
}
