/*
 * Opens one AudioRecord for the microphone and sends each captured frame as a UDP datagram to the
 * loopback port of every registered leg. Legs call register with their port, then ensureCapture
 * starts recording once at least one leg is present and the record permission is granted; release
 * drops a leg, and stopAll tears everything down when none remain. A daemon pump thread fills
 * frames, updates the volatile counters and signal snapshot that observation and inputLevel
 * report, and ends the capture on a failed read. The microphone choice is stored in the
 * "call-media" preferences as an id plus a type, product name and address key, which selectedInput
 * matches again later.
 */
package com.cyvalin.zero

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build

import androidx.core.content.ContextCompat

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections

import org.json.JSONArray
import org.json.JSONObject

/** One physical microphone capture shared by concurrent live-audio legs. */
internal object SharedMicCapture {
    private val loopback: InetAddress = InetAddress.getByName("127.0.0.1")
    /**
     * Insertion-ordered map from leg object to loopback port. Registering the same leg again
     * replaces its port. pump copies the values under the map's own lock before sending.
     */
    private val legPorts = Collections.synchronizedMap(LinkedHashMap<Any, Int>())
    /**
     * Effects attached to the current recorder. stopAll releases and clears them.
     */
    private val effects = ArrayList<AudioEffect>()
    private var record: AudioRecord? = null
    private var sock: DatagramSocket? = null
    /**
     * Volatile so the pump thread sees stopAll setting it false.
     */
    @Volatile private var running = false
    private var thread: Thread? = null

    /**
     * During a capture only the pump thread updates these figures. ensureCapture resets them
     * before each start, and observation reads them from other threads.
     */
    @Volatile private var captureError = ""
    @Volatile private var captureSignal = JSONObject()
    @Volatile private var captureInputs = JSONArray()
    @Volatile private var capturedFrames = 0L
    @Volatile private var lastCaptureAt = 0L
    @Volatile private var capturePeak = 0
    internal fun inputLevel(): Pair<String, Int> {
        // Queries on the routed device are wrapped, so a missing or released recorder yields an
        // empty name rather than an exception.
        val route = runCatching { record?.routedDevice?.productName?.toString() ?: "" }.getOrDefault("")
        // Reads from the last signal snapshot, which is refreshed every tenth frame. optInt gives
        // 0 before the first snapshot.
        return route to captureSignal.optInt("ac_rms")
    }

    /**
     * Every recorder query is wrapped, so failures become null. Fields gated to API 28 or 29 are
     * also null on older systems, and putting null removes that key from the object.
     */
    internal fun observation(): JSONObject = JSONObject()
        .put("frames", capturedFrames)
        .put("last_capture_at_ms", lastCaptureAt)
        .put("peak", capturePeak)
        .put("recording", runCatching { record?.recordingState == AudioRecord.RECORDSTATE_RECORDING }.getOrDefault(false))
        .put("signal", captureSignal)
        .put("error", captureError)
        .put("available_inputs", captureInputs)
        .put("silenced", if (Build.VERSION.SDK_INT >= 29)
            runCatching { record?.activeRecordingConfiguration?.isClientSilenced }.getOrNull()
        else null)
        .put("device_type", runCatching { record?.routedDevice?.type }.getOrNull())
        .put("device_id", runCatching { record?.routedDevice?.id }.getOrNull())
        .put("device_name", runCatching { record?.routedDevice?.productName?.toString() }.getOrNull())
        .put("preferred_device_type", runCatching { record?.preferredDevice?.type }.getOrNull())
        .put("active_microphones", if (Build.VERSION.SDK_INT >= 28)
            runCatching { JSONArray().also { out ->
                record?.activeMicrophones?.forEach { mic ->
                    out.put(JSONObject().put("id", mic.id).put("type", mic.type).put("group", mic.group)
                        .put("index", mic.indexInTheGroup))
                }
            } }.getOrNull()
        else null)
        .put("effects", runCatching { JSONArray().also { out -> effects.forEach {
            // Reports the descriptor name and enabled state of each attached effect. Any failure
            // turns the whole list into null.
            out.put(JSONObject().put("name", it.descriptor.name).put("enabled", it.enabled))
        } } }.getOrNull())
        .put("platform_effects", if (Build.VERSION.SDK_INT >= 29)
            runCatching { JSONArray(record?.activeRecordingConfiguration?.effects?.map { it.name } ?: emptyList<String>()) }.getOrNull()
        else null)
        .put("voice_processing_available", JSONObject()
            .put("echo_cancellation", AcousticEchoCanceler.isAvailable())
            .put("noise_suppression", NoiseSuppressor.isAvailable())
            .put("automatic_gain", AutomaticGainControl.isAvailable()))
    /**
     * Keeps only the six listed microphone-like types. Every other input type is dropped, so ids
     * outside this list cannot be selected.
     */
    internal fun inputs(ctx: Context): List<AudioDeviceInfo> =
        (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC ||
                    it.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                    it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
            }

    internal fun inputLabel(device: AudioDeviceInfo): String {
        val type = when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Built-in microphone"
            AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "USB microphone"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth microphone"
            else -> "Headset microphone"
        }
        // Only the built-in mic omits the product name. For example, a USB headset named Foo
        // becomes "USB microphone · Foo".
        return if (device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) type else
            "$type · ${device.productName}"
    }

    /**
     * Builds a key that can match the same device after its id changes. Below API 28 the address
     * part is empty, so the key ends with "|".
     */
    private fun inputKey(device: AudioDeviceInfo) =
        "${device.type}|${device.productName}|${if (Build.VERSION.SDK_INT >= 28) device.address else ""}"

    /**
     * Returns -1 when nothing is stored or nothing matches.
     */
    internal fun selectedInput(ctx: Context): Int {
        val prefs = ctx.getSharedPreferences("call-media", Context.MODE_PRIVATE)
        val key = prefs.getString("microphone_key", "") ?: ""
        if (key.isEmpty()) return -1
        val matches = inputs(ctx).filter { inputKey(it) == key }
        // Among the devices matching the key, the one whose id equals the stored id wins.
        matches.firstOrNull { it.id == prefs.getInt("microphone", -1) }?.let { return it.id }
        // Otherwise a single key match is used. Two or more matches with no id match fall through
        // to -1.
        matches.singleOrNull()?.let { return it.id }
        return -1
    }

    /**
     * An id of -1 means no explicit choice. On a television, -1 instead picks the first USB input.
     */
    @Synchronized
    internal fun selectInput(ctx: Context, id: Int): Boolean {
        val list = inputs(ctx)
        val device = list.firstOrNull { it.id == id }
            ?: list.takeIf { id == -1 && AudioBridge.isTelevision(ctx) }
                ?.firstOrNull { it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET }
        // A non-default id that is not in the filtered list is rejected, and nothing is saved.
        if (id != -1 && device == null) return false
        // With no recorder, let yields null and the choice is only saved. With a live recorder, a
        // refused route returns false without saving. If device is null, setPreferredDevice(null)
        // clears the route.
        if (record?.let { runCatching { it.setPreferredDevice(device) }.getOrDefault(false) } == false) return false
        ctx.getSharedPreferences("call-media", Context.MODE_PRIVATE).edit()
            .putInt("microphone", id)
            .putString("microphone_key", if (id == -1 || device == null) "" else inputKey(device))
            .apply()
        return true
    }

    /**
     * Only records the port. The caller must still call ensureCapture to start sending.
     */
    @Synchronized
    fun register(leg: Any, audioIn: Int) { legPorts[leg] = audioIn }

    @Synchronized
    fun ensureCapture(ctx: Context) {
        // Idempotent: a second call while running, or a call with no legs, does nothing.
        if (running || legPorts.isEmpty()) return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) return
        // Marked before the recorder is built. Each failure before running is set calls
        // callCapture(false) to balance this call, and stopAll does so afterwards.
        MeshService.callCapture(true)
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
        val television = AudioBridge.isTelevision(ctx)
        val chosenId = selectedInput(ctx)
        // Uses the stored choice if it exists. A television with no stored choice falls back to
        // its first USB input, and otherwise chosen stays null and the platform picks the route.
        val chosen = devices.firstOrNull { it.id == chosenId }
            ?: devices.takeIf { television }?.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_USB_DEVICE || it.type == AudioDeviceInfo.TYPE_USB_HEADSET
            }
        // Snapshot of every input device, unfiltered, for observation.
        captureInputs = JSONArray().also { out -> devices.forEach { out.put(JSONObject()
            .put("id", it.id).put("type", it.type).put("name", it.productName.toString())
            .put("sample_rates", JSONArray(it.sampleRates.toList()))
            .put("channel_counts", JSONArray(it.channelCounts.toList()))
        ) } }
        // Televisions capture from the plain MIC source; other devices use VOICE_COMMUNICATION.
        val minBuffer = AudioRecord.getMinBufferSize(AudioBridge.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(3840)
        // The buffer is at least 3840 bytes, which is 1920 mono 16-bit samples. That floor also
        // replaces a negative error code from getMinBufferSize. A builder exception makes rec
        // null, so the function returns after undoing the capture mark.
        val rec = runCatching { AudioRecord.Builder()
            .setAudioSource(if (television) MediaRecorder.AudioSource.MIC else MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(AudioBridge.SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
            .setBufferSizeInBytes(minBuffer).build() }.getOrNull() ?: return MeshService.callCapture(false)
        // A built recorder can still be uninitialized. It is released so nothing is left holding
        // the device.
        if (rec.state != AudioRecord.STATE_INITIALIZED) { runCatching { rec.release() }; MeshService.callCapture(false); return }
        // If the socket cannot open, the recorder is released so no open recorder is left without
        // an owner. Each of these failures also takes back the capture marked above.
        val s = runCatching { DatagramSocket() }.getOrElse { rec.release(); MeshService.callCapture(false); return }
        // State is published only once both the recorder and the socket exist. The counters
        // restart so observation describes this session only.
        record = rec; sock = s; running = true; captureError = ""; captureSignal = JSONObject()
        capturedFrames = 0; lastCaptureAt = 0; capturePeak = 0
        // A refused route does not abort the capture. Recording continues on the platform route,
        // and the message is recorded for observation.
        if (chosen != null && !runCatching { rec.setPreferredDevice(chosen) }.getOrDefault(false))
            captureError = "USB microphone route rejected"
        // On televisions, attach and enable the platform echo canceller, noise suppressor and gain control.
        if (television) {
            // create may return null. Each effect is added before it is enabled, so stopAll still
            // releases it even if setEnabled throws.
            if (AcousticEchoCanceler.isAvailable()) runCatching {
                AcousticEchoCanceler.create(rec.audioSessionId)?.also {
                    effects.add(it)
                    it.setEnabled(true)
                }
            }
            if (NoiseSuppressor.isAvailable()) runCatching {
                NoiseSuppressor.create(rec.audioSessionId)?.also {
                    effects.add(it)
                    it.setEnabled(true)
                }
            }
            if (AutomaticGainControl.isAvailable()) runCatching {
                AutomaticGainControl.create(rec.audioSessionId)?.also {
                    effects.add(it)
                    it.setEnabled(true)
                }
            }
        }
        // Non-television devices report platform echo control when an echo canceller is available.
        val platformEchoControl = !television && AcousticEchoCanceler.isAvailable()
        // Tells Mesh whether platform echo control applies. The value is true only off-television
        // when a canceller exists, and no effect is attached in that case.
        Mesh.platformEchoControl(platformEchoControl)
        // Daemon thread, created before startRecording so the failure path can drop it unstarted.
        val th = Thread({ pump(rec, s) }, "zero-aud-up"); th.isDaemon = true; thread = th
        // On failure, the exception class name is kept, and stopAll releases the recorder, effects
        // and socket and undoes the capture mark.
        try { rec.startRecording() } catch (e: Throwable) { captureError = e.javaClass.simpleName; stopAll(); return }
        // Started only after recording begins, so its first read has an active recorder.
        th.start()
    }

    /**
     * Removing an unknown leg is harmless. Capture stops only when the last leg leaves.
     */
    @Synchronized fun release(leg: Any) { legPorts.remove(leg); if (legPorts.isEmpty()) stopAll() }

    /**
     * Every caller holds this object's monitor. running is cleared first so the pump loop, and its
     * error branch, treat the capture as ended.
     */
    private fun stopAll() {
        MeshService.callCapture(false)
        running = false
        runCatching { record?.stop() }
        effects.forEach { runCatching { it.release() } }
        effects.clear()
        runCatching { record?.release() }
        record = null
        runCatching { sock?.close() }
        sock = null
        thread = null
    }

    // Reads 480-sample frames and forwards them to every registered leg's loopback port.
    private fun pump(rec: AudioRecord, s: DatagramSocket) {
        // Raises the thread to audio priority so frames are read in time.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
        val buf = ByteArray(AudioBridge.FRAME_BYTES); val pcm = ShortArray(AudioBridge.FRAME_SAMPLES)
        // The identity check stops an old pump thread after a newer capture has installed a
        // different recorder.
        while (running && record === rec) {
            var filled = 0
            while (filled < AudioBridge.FRAME_SAMPLES && running && record === rec) {
                // A read may return fewer samples than asked, so reads repeat until the frame is
                // full. An exception counts as -1.
                val n = runCatching { rec.read(pcm, filled, AudioBridge.FRAME_SAMPLES - filled, AudioRecord.READ_BLOCKING) }.getOrDefault(-1)
                // The state is checked again under the monitor, so a read that fails because
                // stopAll already ran is not reported as an error and cannot stop a newer capture.
                if (n <= 0) synchronized(this) {
                    if (running && record === rec) {
                        captureError = "AudioRecord.read=$n"
                        stopAll()
                    }
                    return
                }
                filled += n
            }
            // A partly filled frame left after a stop is discarded, not sent.
            if (filled < AudioBridge.FRAME_SAMPLES || record !== rec) return
            AudioBridge.encodePcm(pcm, buf)
            capturedFrames++; lastCaptureAt = System.currentTimeMillis()
            capturePeak = AudioBridge.peak(buf, AudioBridge.FRAME_BYTES)
            // A new signal snapshot is taken on frames 10, 20, 30 and so on.
            if (capturedFrames % 10L == 0L) captureSignal = AudioBridge.signal(pcm)
            // Iterating a synchronized map's values needs its lock, so the ports are copied first.
            // A failed send to one port is ignored and the other legs still receive the frame.
            synchronized(legPorts) { legPorts.values.toList() }.forEach { port ->
                runCatching { s.send(DatagramPacket(buf, AudioBridge.FRAME_BYTES, loopback, port)) }
            }
        }
    }
}
