/*
 * Parses a call's leave URL into the file that holds its mute flag and the request that toggles
 * it, stores per-call JSON evidence, and keeps call media views alive across page renders. A
 * render drives CallHost in a fixed order: beginRender clears each leg's seen flag,
 * obtainVideo/obtainAudio and notePip mark what the page still shows, and endRender reconciles
 * legs against each call's on-disk live record before minimizing, tearing down or keeping them.
 * Legs are keyed by call id in insertion order, and every state change ends in refreshPip, which
 * sends a CallPip snapshot to the host only when it differs from the last one. The
 * picture-in-picture surface borrows the managed video views and records their original slots so
 * restorePipSlots can put them back.
 */
package com.cyvalin.zero

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Rational
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.Locale
import kotlin.math.log10
import org.json.JSONArray
import org.json.JSONObject

/** Parse a call's leave URL into its mute state key and request prefix, or null when it names none. */
internal fun callMute(leave: String): CallMute? {
    // A leave string that fails to parse yields null, the same as one without a path.
    val uri = runCatching { Uri.parse(leave) }.getOrNull() ?: return null
    val path = uri.path ?: return null
    // A missing id becomes an empty string, which fails the pattern below, so a URL with no id
    // names no mute state.
    val callID = runCatching { uri.getQueryParameter("id") }.getOrNull().orEmpty()
    // The call id must be one safe path component.
    if (!callID.matches(Regex("[A-Za-z0-9_-]{1,100}"))) return null
    val encoded = Uri.encode(callID)
    // Example: "/h1/hangup?id=abc" ends with "/hangup", gives host "h1", state
    // "h1/calls/abc/muted" and prefix "/h1/mute?id=abc&on=", to which the caller appends the new
    // on value.
    return when {
        // The group path needs leave=1; without it none of the later branches match either, so the
        // result is null.
        path == "/call/group" && uri.getQueryParameter("leave") == "1" ->
            CallMute(".calls/$callID/muted", "/call/group?id=$encoded&ctl=mute&on=")
        // This branch must come before the generic "/hangup" one, because "/call/hangup" also ends
        // with "/hangup" and would otherwise yield host "call". A missing or invalid "to" gives
        // null here rather than falling through.
        path == "/call/hangup" -> {
            val guest = uri.getQueryParameter("to")?.takeIf(::callMuteNamed)
            guest?.let { CallMute("$it/calls/$callID/muted", "/call/control?to=${Uri.encode(it)}&op=mute&id=$encoded&on=") }
        }
        path.endsWith("/hangup") -> {
            // Only a single segment survives: "/a/b/hangup" leaves "a/b", whose slash fails
            // callMuteNamed, so the result is null.
            val host = path.removePrefix("/").removeSuffix("/hangup").takeIf(::callMuteNamed)
            host?.let { CallMute("$it/calls/$callID/muted", "/$it/mute?id=$encoded&on=") }
        }
        else -> null
    }
}

/**
 * "." and ".." match the character class but would point at the current or parent directory when
 * used as a path segment, so they are rejected explicitly.
 */
private fun callMuteNamed(value: String): Boolean =
    value.matches(Regex("[A-Za-z0-9_+.-]{1,100}")) && value != "." && value != ".."

/** Store [data] with an `at` timestamp (seconds) as `<name>.json` in the call's directory, when
 *  [callId] is one safe path component. Best effort. */
fun keepCallEvidence(ctx: Context, callId: String, name: String, data: JSONObject?) {
    // A null payload or an id outside the single-segment pattern silently stores nothing.
    if (data == null || !callId.matches(Regex("[A-Za-z0-9_-]{1,100}"))) return
    // Any file error is swallowed, so a failed write leaves no file and raises nothing.
    runCatching {
        // mkdirs creates missing parents too; its result is ignored, and a directory that could
        // not be made surfaces as a write failure caught above.
        val directory = File(ctx.filesDir, "zero.9.data/.calls/$callId").apply { mkdirs() }
        // JSONObject.put returns the same object, so the caller's data gains the "at" key; an
        // existing file with this name is overwritten.
        File(directory, "$name.json").writeText(data.put("at", System.currentTimeMillis() / 1000).toString())
    }
}

/**
 * Keeps a call's media views alive across page navigation and re-renders.
 *
 * Each video / audio call root on the live page gets a [ZeroVideoCallView] /
 * [ZeroAudioCallView] registered here by call id, then kept alive no matter
 * how many times the page re-renders or navigates:
 *
 *   ACTIVE   — present in the current render while the page reports the
 *              call through [notePip].
 *
 *   MINIMIZED — a render that did not report the call. The call keeps
 *              going; a "Return to call" chip appears at the top center and
 *              navigates back to the call. The picture-in-picture voice
 *              bubble shows the peer name and an elapsed clock.
 *
 *   ENDED    — vanished from a render that still reports the call while
 *              not minimized, or its live record is empty. The views are
 *              torn down. [leaveCurrentCall] ends every call.
 *
 * Teardown stops the native legs directly.
 *
 * With Android picture-in-picture available, the activity can enter a PiP
 * window while a call is active. This host owns the voice bubble or the
 * video grid shown there.
 */
internal class CallHost(private val host: CallHostProvider) {

    /**
     * One record per call id, holding at most one video and one audio view plus the ports each was
     * built with.
     */
    private class Leg(val callId: String) {
        var video: ZeroVideoCallView? = null
        var audio: ZeroAudioCallView? = null
        /**
         * The ports are remembered so obtainVideo/obtainAudio can spot a port change and rebuild
         * the view instead of reusing it.
         */
        var vIn = 0; var vOut = 0
        var aIn = 0; var aOut = 0
        var seen = false        // appeared in the current render root
        var minimized = false   // kept alive while the call page is not shown
    }

    /** Returns whether a call is known, including minimized and
     *  picture-in-picture calls. */
    fun hasActiveCall(): Boolean = pipCall.isNotEmpty() || legs.isNotEmpty()

    /** Per-call observation and network statistics for live diagnostics. */
    internal fun observation(): JSONArray {
        // One entry per leg, in the order calls were first registered.
        val result = JSONArray()
        for (leg in legs.values) {
            // Video network samples use the call id with a ":v" suffix. With org.json a null value
            // removes the key, so missing statistics or views leave their keys absent instead of
            // null.
            result.put(JSONObject().put("call", leg.callId)
                .put("audio_network", networkStatistics(leg.callId))
                .put("video_network", networkStatistics("${leg.callId}:v"))
                .put("minimized", leg.minimized)
                .put("video", leg.video?.observation())
                .put("audio", leg.audio?.observation()))
        }
        return result
    }

    /** Reads the call's network sample if it is less than 16 seconds old. */
    internal fun networkStatistics(id: String): JSONObject? {
        // The id becomes part of a file name; the colon is allowed so the ":v" video suffix
        // passes.
        if (!id.matches(Regex("[A-Za-z0-9_:-]{1,100}"))) return null
        return runCatching {
            // A missing, unreadable or malformed sample file gives null.
            JSONObject(LiveCallKeeper.mediaFile(ctx, "zero-media-$id.json").readText())
        }.getOrNull()
            ?.takeIf {
                // Age is in seconds against the sample's "at". A missing "at" reads as 0 and is
                // far too old, and a timestamp in the future gives a negative age; both are
                // rejected. A sample 15 s old is kept, one 16 s old is not.
                val age = System.currentTimeMillis() / 1000 - it.optLong("at")
                age in 0..15 && it.has("rtt_ms")
            }
    }

    /** Media settings form fields. Labels are sanitized for the
     *  `value|label;...` option format that [applyMediaSettings] reads back. */
    internal fun mediaSettingsFields(): JSONArray {
        // Each option is "value|label" and options are joined with ';', which is why labels are
        // sanitized before joining.
        fun select(name: String, label: String, value: Any, options: List<String>): JSONObject =
            JSONObject().put("type", "select").put("props", JSONObject(mapOf(
                "name" to name, "label" to label,
                "value" to value.toString(), "options" to options.joinToString(";"))))

        fun text(value: String): JSONObject =
            JSONObject().put("type", "text").put("props", JSONObject(mapOf("value" to value)))

        // Duplicate labels get a 1-based position among the entries sharing that label: two inputs
        // labelled "USB" with ids 7 and 9 become "7|USB · input 1" and "9|USB · input 2".
        fun choices(values: List<Pair<String, String>>): List<String> =
            values.map { (value, label) ->
                val duplicates = values.filter { it.second == label }
                val suffix = if (duplicates.size > 1) " · input ${duplicates.indexOfFirst { it.first == value } + 1}" else ""
                "$value|${label.replace(';', ',').replace('|', ' ')}$suffix"
            }

        return JSONArray().apply {
            val inputs = SharedMicCapture.inputs(ctx)
            val micOptions = listOf("-1|Automatic") + choices(inputs.map { input ->
                input.id.toString() to SharedMicCapture.inputLabel(input)
            })
            // The field's current value is the chosen output id, or -1, which selectOutput treats
            // as automatic.
            put(select("output", "Audio output", CallAudioRoute.selectedOutput(), listOf(
                "-1|Automatic · headset or call default") + choices(CallAudioRoute.outputs(ctx).map { info ->
                    info.id.toString() to CallAudioRoute.outputLabel(info)
            })))
            put(select("microphone", "Microphone", SharedMicCapture.selectedInput(ctx), micOptions))
            // Camera and quality fields appear only while some leg has a video view;
            // applyMediaSettings uses the presence of the "camera" key to decide whether to apply
            // them.
            if (legs.values.any { it.video != null }) {
                // Cameras that report no sizes cannot be offered and are dropped.
                val cameras = SharedCameraCapture.cameras(ctx).filter { it.sizes.isNotEmpty() }
                put(select("camera", "Camera", SharedCameraCapture.selectedCamera(ctx),
                    listOf("auto|Automatic") + cameras.map { it.id + "|" + it.label.replace(';', ',').replace('|', ' ') }))
                // A height is offered when some camera has a size at least that tall and an
                // encoder reaching it. 1080 skips the encoder test: a camera with 1080-tall sizes
                // and a 720 encoder yields 1080 (marked as adapting), 720 and 480.
                put(select("quality", "Video quality", SharedCameraCapture.selectedQuality(ctx),
                    listOf("0|Automatic · best supported") +
                        listOf(1080, 720, 480).filter { quality ->
                            cameras.any { camera ->
                                (camera.encode.second >= quality || quality == 1080)
                                    && camera.sizes.any { it.second >= quality }
                            }
                        }.map { quality ->
                            val qualifier = if (quality == 1080 && cameras.none { it.encode.second >= 1080 })
                                " · adapts to this device" else ""
                            "$quality|Up to ${quality}p$qualifier"
                        }))
            }
            // The camera described is the one capture currently reports as in use, searched among
            // all cameras, including those filtered out above.
            val selected = SharedCameraCapture.cameras(ctx)
                .firstOrNull { it.id == SharedCameraCapture.observation().optString("camera_id") }
            if (selected != null) {
                // The advertised size is the largest by pixel count, not by height alone.
                val advertised = selected.sizes.maxByOrNull { it.first * it.second }
                if (advertised != null) {
                    val encode = selected.encode
                    val qualifier = if (!selected.accelerated) {
                        " with its software video encoder; higher preferences adapt to this limit"
                    } else ""
                    put(text("Camera: up to ${advertised.first} × ${advertised.second}. " +
                        "This device sends calls at up to ${encode.first} × ${encode.second}$qualifier. " +
                        "The other participant's encoder determines the picture you receive."))
                }
            }
        }
    }

    internal fun mediaStatus(): String {
        val (device, level) = SharedMicCapture.inputLevel()
        // The level is compared with 32768, the 16-bit full scale, and truncated toward zero: 3277
        // gives about -20 dBFS, 32768 gives 0, and zero or below reads "silent".
        val dbfs = if (level <= 0) "silent"
        else "${(20 * log10(level / 32768.0)).toInt()} dBFS"
        val micName = device.ifEmpty { "Waiting for microphone" }
        // The camera line comes from the video view with the newest preview; a preview under 1.5 s
        // old counts as live.
        val camera = legs.values.mapNotNull { it.video?.observation() }
            .maxByOrNull { it.optLong("last_preview_at_ms") }?.let { video ->
                when {
                    video.optString("source") == "off" -> "\nCamera is off"
                    video.optString("source") == "screen" -> "\nScreen sharing selected"
                    System.currentTimeMillis() - video.optLong("last_preview_at_ms") < 1_500 ->
                        "\nCamera format: ${SharedCameraCapture.frameWidth} × ${SharedCameraCapture.frameHeight}"
                    else -> "\nWaiting for camera"
                }
            }.orEmpty()
        // The output route comes from the first leg that has an audio view.
        val output = legs.values.firstNotNullOfOrNull { it.audio?.observation() }
            ?.optString("output_route").orEmpty().ifEmpty { "Waiting for playback" }
        return "Active output: $output\nActive microphone: $micName" +
            "\nInput level: $dbfs$camera"
    }

    /** Applies the selected runtime route. A camera value is present only
     *  when the settings included a camera field. Returns an error message,
     *  or null on success. */
    internal fun applyMediaSettings(values: Map<String, String>): String? {
        // Settings apply in the order microphone, camera, output, and each step returns at its
        // first failure, so choices applied before the failure stay in effect.
        val microphone = values["microphone"]?.toIntOrNull()
            ?: return "Choose a microphone."
        if (!SharedMicCapture.selectInput(ctx, microphone)) {
            return "This microphone is unavailable or Android rejected the route."
        }
        if (values.containsKey("camera")) {
            val quality = values["quality"]?.toIntOrNull()
                ?: return "Choose a video quality."
            if (!SharedCameraCapture.select(ctx, values.getValue("camera"), quality)) {
                return "This camera or quality is no longer available."
            }
        }
        // Output is optional. A present but non-numeric value returns the error from inside the
        // inline let, ending the whole function.
        values["output"]?.let { output ->
            if (!CallAudioRoute.selectOutput(ctx, output.toIntOrNull()
                    ?: return "Choose an audio output.")) {
                return "This audio output is unavailable or Android rejected the route."
            }
        }
        return null
    }

    /** Text for a visible statistics panel. */
    internal fun statistics(rates: Rates): String {
        // Cumulative counters are keyed "<call>/<name>", plus two outgoing encoder counters, then
        // turned into per-second rates by the caller's Rates instance.
        val participants = observation()
        val counters = mutableMapOf<String, Long>()
        for (index in 0 until participants.length()) {
            val call = participants.getJSONObject(index).getString("call")
            val video = participants.getJSONObject(index).optJSONObject("video")
            val audioStatistics = participants.getJSONObject(index).optJSONObject("audio")
            // A leg without video contributes zeros, so its keys still exist for the next sample.
            for (key in listOf("decoded_frames", "displayed_frames", "received_bytes"))
                counters["$call/$key"] = video?.optLong(key) ?: 0L
            counters["$call/audio"] = audioStatistics?.optLong("received_frames") ?: 0L
        }
        val outgoing = SharedCameraCapture.observation()
        counters["encoded"] = outgoing.optLong("encoded_frames")
        counters["encoded_bytes"] = outgoing.optLong("encoded_bytes")
        // The first sample of a Rates instance has nothing to compare with, so every rate then
        // shows "Measuring…".
        val measured = rates.sample(SystemClock.elapsedRealtime(), counters)
        // The scale turns bytes per second into kb/s: 125000 bytes/s × 0.008 = 1000.0.
        fun rate(key: String, scale: Double = 1.0): String =
            measured[key]?.let { "%.1f".format(Locale.ROOT, it * scale) } ?: "Measuring…"
        // The value is read from the extremum object, which defaults to the same one; a missing
        // key or JSON null shows "–".
        fun db(value: JSONObject?, key: String, extremum: JSONObject? = value): String =
            extremum?.takeIf { it.has(key) && !it.isNull(key) }?.let { "%.0f dB".format(it.optDouble(key)) } ?: "–"
        return buildString {
            append("Live call statistics\n")
            val requested = SharedCameraCapture.selectedQuality(ctx)
            val requestedText = if (requested == 0) "Automatic" else "up to ${requested}p"
            append("Requested quality: $requestedText\n")
            val usingCamera = (0 until participants.length()).any {
                participants.getJSONObject(it).optJSONObject("video")?.optString("source") == "camera"
            }
            if (usingCamera) append("Camera encoding size: ${SharedCameraCapture.frameWidth} × ${SharedCameraCapture.frameHeight}\n")
            else append("Camera is not the selected source\n")
            append("Encoded video: ${rate("encoded")} fps · ${rate("encoded_bytes", 0.008)} kb/s\n")
            append("Encoder: ${outgoing.optString("encoder", "Unavailable")}\n")
            // Participant headings appear only when there is more than one leg.
            val multipleParticipants = participants.length() > 1
            for (index in 0 until participants.length()) {
                val participant = participants.getJSONObject(index)
                val call = participant.getString("call")
                val video = participant.optJSONObject("video")
                val audio = participant.optJSONObject("audio")
                if (multipleParticipants) append("\nParticipant ${index + 1}\n")
                for ((label, key) in listOf("Audio" to "audio_network", "Video" to "video_network")) {
                    val network = participant.optJSONObject(key)
                    if (network != null) append("$label network: ${network.optString("path")} · RTT ${network.optLong("rtt_ms")} ms\n")
                }
                val audioNetwork = participant.optJSONObject("audio_network")
                val receiver = audioNetwork?.optJSONObject("audio")
                // The concealed count adds concealed and stretched frames.
                if (receiver != null) append("Audio buffer: ${receiver.optLong("delay_ms")} ms · rebuilt from FEC ${receiver.optLong("recovered")} · concealed ${receiver.optLong("concealed") + receiver.optLong("stretched")} of ${receiver.optLong("played")} frames\n")
                val uplink = audioNetwork?.optJSONObject("uplink")
                if (uplink != null) append("Microphone processing: ${uplink.optLong("avg_us")} µs average, ${uplink.optLong("max_us")} µs worst per 10 ms frame\n")
                val voice = audioNetwork?.optJSONObject("voice")
                if (voice != null) {
                    append("Voice level: microphone ${db(voice, "mic_db")} → sent ${db(voice, "sent_db")}${if (voice.optBoolean("muted")) " (muted)" else ""} · speaker ${db(voice, "speaker_db")}\n")
                    append("Heard from the other side: ${db(voice, "heard_db")} now, loudest ${db(voice, "heard_db", voice.optJSONObject("loudest"))}\n")
                    if (voice.has("echo_delay_ms") && !voice.isNull("echo_delay_ms")) append("Echo canceller: ${voice.optInt("echo_delay_ms")} ms speaker-to-microphone · removed ${db(voice, "echo_removed_db")}\n")
                }
                val sentVideo = participant.optJSONObject("video_network")?.optJSONObject("sent")
                if (sentVideo != null) append("Video sent: ${sentVideo.optLong("frames")} frames · skipped for congestion ${sentVideo.optLong("dropped")}${if (sentVideo.has("target_kbps") && !sentVideo.isNull("target_kbps")) " · path limit ${sentVideo.optLong("target_kbps")} kb/s" else ""}\n")
                val receivedVideo = participant.optJSONObject("video_network")?.optJSONObject("received")
                if (receivedVideo != null) append("Video received: ${receivedVideo.optLong("frames")} frames · waited for a keyframe on ${receivedVideo.optLong("discarded_until_keyframe")}\n")
                if (video != null) {
                    append("Video source: ${video.optString("source")}\n")
                    val width = video.optInt("remote_width")
                    val height = video.optInt("remote_height")
                    append(if (width > 0 && height > 0) "Received picture: $width × $height\n" else "Received picture: waiting for video\n")
                    append("Received video: ${rate("$call/received_bytes", 0.008)} kb/s\n")
                    append("Decoded / displayed: ${rate("$call/decoded_frames")} / ${rate("$call/displayed_frames")} fps\n")
                }
                if (audio != null) {
                    append("Audio: 48 kHz · mono · Opus\n")
                    append("Decoded audio: ${rate("$call/audio")} frames/s (100 expected while speaking)\n")
                    append("Speaker underruns: ${audio.optLong("underruns")} · device buffer: ${audio.optLong("buffer_ms")} ms\n")
                    append("Output: ${audio.optString("output_route", "Unavailable")}\n")
                    val microphone = audio.optJSONObject("microphone")
                    append("Microphone: ${microphone?.optString("device_name")?.ifEmpty { "Unavailable" } ?: "Unavailable"}\n")
                    val effects = microphone?.optJSONArray("effects")
                    val active = (0 until (effects?.length() ?: 0)).mapNotNull { effect ->
                        effects?.optJSONObject(effect)?.takeIf { it.optBoolean("enabled") }?.optString("name")
                    }.joinToString().ifEmpty { "None enabled" }
                    append("App voice effects: $active\n")
                }
            }
            append("Bitrates exclude network overhead. RTT is network round-trip time, not end-to-end call delay.")
        }
    }

    /** Converts cumulative observation counters into recent rates. */
    class Rates {
        private var previous = emptyMap<String, Long>()
        private var at = 0L
        fun sample(now: Long, counters: Map<String, Long>): Map<String, Double> {
            val elapsed = now - at
            // Keys with no previous value, counters that went down (for example after a view was
            // rebuilt), or zero elapsed time produce no entry.
            val result = counters.mapNotNull { (key, value) ->
                previous[key]?.takeIf { elapsed > 0 && value >= it }
                    ?.let { key to (value - it) * 1_000.0 / elapsed }
            }.toMap()
            // The previous map is replaced whole, so a key missing from this sample starts over
            // next time.
            previous = counters
            at = now
            return result
        }
    }

    /**
     * The provider must also be a Context; the cast runs on every access.
     */
    private val ctx: Context get() = host as Context
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Insertion order fixes the order of observation entries, statistics participants and the
     * video view picked for the PiP source hint.
     */
    private val legs = LinkedHashMap<String, Leg>()   // all known calls
    /**
     * Set after a Menu press moved focus to the chip, so the rest of that press is consumed.
     */
    private var menuSwallow = false
    private var chip: View? = null
    private var clock: TextView? = null
    private var ticking = false
    /**
     * Zero means no leg has started since the last clearCall; markStart and the clock both test
     * for it.
     */
    private var callStartMs = 0L

    // The PiP surface reuses the managed call views. Remember where each
    // view came from so it can be put back afterwards.
    private class Slot(
        val view: View,
        val parent: ViewGroup,
        val index: Int,
        val params: ViewGroup.LayoutParams?,
    )
    /**
     * Created lazily by ensurePipLayout and removed entirely by clearCall.
     */
    private var pipLayout: FrameLayout? = null
    /**
     * Original parent, index and layout params of each video view moved into the PiP grid.
     */
    private val pipSlots = ArrayList<Slot>()
    private var inPip = false

    // Reported by the page through notePip while a call is active; used for
    // picture-in-picture and its mute/end actions.
    private var pipCall = ""; private var pipPeer = ""; private var pipKind = "voice"
    /**
     * pipLeave is also the input to callMute for the PiP mute action and the end action.
     */
    private var pipReturn = ""; private var pipLeave = ""
    /**
     * The renderer that last reported the call; used to navigate back to the call or to the leave
     * URL.
     */
    private var acting: SceneRenderer? = null
    /**
     * Last state sent to the host, so refreshPip sends only changes.
     */
    private var lastPip: CallPip? = null
    private var pipNotedThisRender = false
    /**
     * Keeps at most one deferred refresh queued on the main thread.
     */
    private var pipRefreshPosted = false

    // ────────────────────── render lifecycle ──────────────────────

    /** Call at the start of every render. */
    fun beginRender() {
        // Legs not obtained again during this render stay unseen, which endRender treats as gone
        // from the page.
        pipNotedThisRender = false
        for (leg in legs.values) leg.seen = false
    }

    /**
     * A view that still has a parent cannot be added elsewhere, so it is removed from any current
     * parent first.
     */
    private fun detach(v: View) { (v.parent as? ViewGroup)?.removeView(v) }

    /**
     * Returns the persistent video view for [callId], creating it if new
     * or if its ports changed, and records its config. The same instance
     * is returned across renders, detached from its previous parent.
     */
    fun obtainVideo(callId: String, inP: Int, outP: Int, peer: String,
                    facing: String, source: String): View {
        // A call id seen for the first time gets a new leg.
        val leg = legs.getOrPut(callId) { Leg(callId) }
        leg.seen = true
        var v = leg.video
        // With changed ports the old view is stopped and dropped, so a new view is built for the
        // new ports below.
        if (v != null && (leg.vIn != inP || leg.vOut != outP)) {
            v.stopLeg(); detach(v); v = null
        }
        if (v == null) {
            v = ZeroVideoCallView(ctx, callId, inP, outP, peer, facing, source,
                { k -> host.requestCallPerms(true, k) }).also {
                it.managed = true
                leg.video = it; leg.vIn = inP; leg.vOut = outP
                // Only the first leg start after clearCall sets the call clock.
                markStart(); it.startLeg()
            }
        } else {
            // A reused view gets its new facing and source without restarting its leg.
            v.facing = facing; v.source = source
        }
        // Returned detached so the caller can add it to this render's layout.
        detach(v)   // re-host
        return v
    }

    /** Audio counterpart. */
    fun obtainAudio(callId: String, inP: Int, outP: Int, speaker: Boolean): View {
        // Same rules as obtainVideo, with the audio ports and the speaker flag.
        val leg = legs.getOrPut(callId) { Leg(callId) }
        leg.seen = true
        var v = leg.audio
        if (v != null && (leg.aIn != inP || leg.aOut != outP)) {
            v.stopLeg(); detach(v); v = null
        }
        if (v == null) {
            v = ZeroAudioCallView(ctx, callId, inP, outP,
                speaker = speaker,
                requestPerms = { k -> host.requestCallPerms(false, k) }).also {
                it.managed = true
                leg.audio = it; leg.aIn = inP; leg.aOut = outP
                markStart(); it.startLeg()
            }
        } else v.speaker = speaker
        detach(v)
        return v
    }

    /** The page reports current call state and its fixed action endpoints. */
    fun notePip(renderer: SceneRenderer, callId: String, peer: String, kind: String,
                ret: String, leave: String) {
        pipCall = callId
        pipPeer = peer
        pipKind = if (kind == "video") "video" else "voice"
        pipReturn = ret
        pipLeave = leave
        // Only a non-empty leave URL overwrites the shared path; clearCall is what empties it.
        if (leave.isNotEmpty()) LiveCallLeave.path = leave
        acting = renderer
        pipNotedThisRender = true
        // Register the outgoing call with telecom; failures are ignored.
        runCatching { ZeroTelecom.noteOutgoing(ctx, callId, peer, peer, leave,
            kind == "video") }
    }

    // ────────────────────── policy ──────────────────────

    /** Call at the end of every render. A render that did not report the
     *  call through [notePip] minimizes it. */
    fun endRender() {
        // Drop calls that have ended before applying render policy.
        reconcileEndedCalls()

        // When the page reported the call, legs it stopped showing end now, but a minimized leg
        // survives one such render; all flags are then cleared, so the same leg ends if a later
        // reporting render still omits it.
        if (pipNotedThisRender) {
            // The call page rendered: legs it no longer shows have ended,
            // unless they were minimized.
            for (leg in legs.values.filter { !it.seen && !it.minimized }) {
                teardown(leg); legs.remove(leg.callId)
            }
            for (l in legs.values) l.minimized = false
            removeChip()
        } else {
            // Ordinary navigation/minimize: views are gone, calls keep
            // going. The persistent chip brings the call back.
            for (l in legs.values) l.minimized = true
            // With no legs left, clearCall resets the chip, PiP and clock state.
            if (legs.isNotEmpty()) showChip() else clearCall()
        }
        // In PiP the surface is rebuilt to match the remaining legs; outside PiP the saved slots
        // are dropped.
        if (inPip && legs.isNotEmpty()) {
            preparePipSurface()
        } else if (!inPip) {
            pipSlots.clear()
        }
        // Refreshes now and once more after work already queued on the main thread has run.
        refreshPip()
        schedulePipRefresh()
    }

    /**
     * Tears down calls whose live record is empty and applies speaker
     * route changes from each call's output file.
     */
    internal fun reconcileEndedCalls() {
        // Live records sit under ".calls/<id>/live" in the app's data directory; speaker choices
        // sit under "<user>/calls/<id>/output".
        val zero = File(ctx.filesDir, "zero.9.data")
        val calls = File(zero, ".calls")
        // A leg ends only when reconcileLeg returns true; an exception while reading counts as
        // still running.
        val ended = legs.values.filter { leg ->
            runCatching { reconcileLeg(leg, zero, calls) }.getOrDefault(false)
        }
        for (leg in ended) {
            teardown(leg)
            legs.remove(leg.callId)
        }
        // Telecom calls are ended only when this pass removed the last legs, not when there were
        // none to begin with.
        if (ended.isNotEmpty() && legs.isEmpty()) {
            clearCall()
            runCatching { ZeroTelecom.endAll() }
        }
        refreshPip()
    }

    private fun reconcileLeg(leg: Leg, zero: File, calls: File): Boolean {
        // Ids outside this pattern are not used to build a path and never count as ended here.
        if (!leg.callId.matches(Regex("[A-Za-z0-9_-]{1,96}"))) return false
        val live = File(calls, "${leg.callId}/live")
        // No live file means the call is still treated as running.
        if (!live.isFile) return false
        val record = live.readText().trim()
        // An empty or whitespace-only record marks the call as ended.
        if (record.isEmpty()) return true
        // The user is the text before the first '|', or the whole record when there is none.
        val user = record.substringBefore('|')
        // Validate the user segment before building a path from it.
        if (user.matches(Regex("[A-Za-z0-9_+.-]+")) && user != "." && user != "..") {
            // Apply the speaker route last chosen for this call.
            val route = File(zero, "$user/calls/${leg.callId}/output")
                .let { if (it.isFile) it.readText().trim() else "" }
            // "0" selects the earpiece, "1" the speaker; any other content leaves the current
            // route alone.
            if (route == "0") leg.audio?.speaker = false
            else if (route == "1") leg.audio?.speaker = true
        }
        return false
    }

    /** Explicitly moves the current call to the minimized state and tries
     *  to enter picture-in-picture. */
    fun minimizeCurrentCall() {
        if (legs.isNotEmpty()) {
            for (leg in legs.values) leg.minimized = true
            refreshPip()
            // If picture-in-picture is refused, hide the surface again.
            val pip = preparePipSurface()
            // If the host refuses PiP, the surface is hidden and the saved slots are forgotten.
            if (!host.enterCallPip(pipRatio())) {
                pip.visibility = View.GONE
                pipSlots.clear()
            }
        }
    }

    /** Enters picture-in-picture when the user leaves the activity during
     *  a call. */
    fun enterPipOnLeave(): Boolean {
        // Nothing to do without a call, when already in PiP, or on a device without the PiP
        // feature.
        if (legs.isEmpty() || inPip || !host.hasPipFeature()) return false
        refreshPip()
        val pip = preparePipSurface()
        // Refused PiP puts the borrowed video views back before hiding the surface.
        if (host.enterCallPip(pipRatio())) return true
        // Picture-in-picture was refused: put the views back.
        restorePipSlots()
        pip.visibility = View.GONE
        return false
    }

    /** Ends every managed call. */
    fun leaveCurrentCall() {
        // Each leg's native legs stop before the map is cleared; clearCall then resets the PiP,
        // chip and clock state.
        for (leg in legs.values) teardown(leg)
        legs.clear()
        clearCall()
        runCatching { ZeroTelecom.endAll() }
    }

    /** Full teardown of everything the host manages. */
    fun teardownAll() = leaveCurrentCall()

    /** Android tells us the activity crossed the picture-in-picture
     *  boundary. */
    fun onPipChanged(inPip: Boolean, expanded: Boolean = true) {
        this.inPip = inPip
        val pip = pipLayout
        if (inPip) {
            // Entering PiP with no call asks the host to close it again at once.
            if (legs.isEmpty()) {
                host.closeCallPip()
                return
            }
            preparePipSurface().apply {
                visibility = View.VISIBLE
                bringToFront()
            }
            // The return chip would be useless in the small window, so it is hidden.
            chip?.visibility = View.GONE
            refreshPip()
        } else {
            pip?.visibility = View.GONE
            // Views go back to their original parents first, whether or not a call remains.
            val restored = restorePipSlots()
            if (legs.isEmpty()) return
            val wasMinimized = legs.values.any { it.minimized }
            // A minimized call returns when expanded; otherwise return only
            // if the views could not be put back.
            if (wasMinimized) showChip(focus = !expanded)
            // A minimized call returns to the call page only when expanded is true; with expanded
            // false the chip is shown focused instead. A call that was not minimized returns only
            // when its views could not be put back.
            if (if (wasMinimized) expanded else !restored) returnToCall()
            refreshPip()
        }
    }

    /** Fixed Android picture-in-picture controls. */
    fun pipAction(op: String) {
        // Toggles from the stored state: "1" on disk sends on=false. After the request completes,
        // refreshPip re-reads the file. Without legs or a parsable leave URL the action does
        // nothing.
        if (op == "mute") {
            if (legs.isNotEmpty()) callMute(pipLeave)?.let { m ->
                host.callControl(m.link(!mutedNow(m))) { refreshPip() }
                return
            }
        } else if (op == "end") {
            // End is also allowed when only the page-reported call is known and no legs exist.
            if (legs.isEmpty() && pipCall.isEmpty()) return
            // Renderer and leave URL are copied first because leaveCurrentCall clears both through
            // clearCall.
            val renderer = acting
            val leave = pipLeave
            leaveCurrentCall()
            if (leave.isNotEmpty()) {
                // With a renderer the leave URL is navigated to; otherwise it is sent as a control
                // request.
                if (renderer != null) renderer.navigate(leave, null)
                else host.callControl(leave) {}
            }
            return
        }
    }

    /** Menu moves focus to the "Return to call" chip. The rest of that key
     *  press is swallowed, so its ACTION_UP does not open the options menu. */
    fun offerReturnToCall(e: KeyEvent): Boolean {
        if (e.keyCode != KeyEvent.KEYCODE_MENU) return false
        // After a swallowed Menu press, repeats and the final ACTION_UP are consumed; any other
        // Menu event clears the flag and is judged normally.
        if (menuSwallow) {
            if (e.action == KeyEvent.ACTION_UP) { menuSwallow = false; return true }
            if (e.repeatCount > 0) return true
            menuSwallow = false
        }
        val c = chip ?: return false
        // Only a fresh ACTION_DOWN moves focus, and only while the chip is visible and not yet
        // focused.
        if (e.action != KeyEvent.ACTION_DOWN || e.repeatCount > 0 || !c.isShown
            || c.isFocused) return false
        if (!c.requestFocus()) return false
        menuSwallow = true
        return true
    }

    // ────────────────────── internals ──────────────────────

    private fun markStart() {
        if (callStartMs == 0L) callStartMs = System.currentTimeMillis()
    }

    /**
     * Removing the leg from the map is left to the caller.
     */
    private fun teardown(leg: Leg) {
        leg.video?.let { it.stopLeg(); detach(it) }
        leg.audio?.let { it.stopLeg(); detach(it) }
        leg.video = null
        leg.audio = null
    }

    /**
     * Resets all per-call presentation state; its final refreshPip sends live=false and may close
     * PiP.
     */
    private fun clearCall() {
        removeChip()
        pipLayout?.let { it.removeAllViews(); (it.parent as? ViewGroup)?.removeView(it) }
        pipLayout = null; pipSlots.clear(); acting = null
        pipCall = ""; pipPeer = ""; pipReturn = ""; pipLeave = ""; pipKind = "voice"
        LiveCallLeave.path = ""
        callStartMs = 0L
        ticking = false; clock = null
        refreshPip()
    }

    /**
     * Video calls with at least one video view get a vertical grid of those views; any other case
     * gets the voice bubble. The tag on the first child lets repeated calls reuse what is already
     * there.
     */
    private fun preparePipSurface(): FrameLayout {
        val root = ensurePipLayout()
        val video = legs.values.mapNotNull { it.video }
        if (pipKind == "video" && video.isNotEmpty()) {
            // An existing grid is reused; otherwise the root is emptied and a new grid fills it.
            val grid = (root.getChildAt(0) as? LinearLayout)
                ?.takeIf { it.tag == PIP_GRID } ?: LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                tag = PIP_GRID
                root.removeAllViews()
                root.addView(this, FrameLayout.LayoutParams(-1, -1))
            }
            // Views no longer owned by any leg leave the grid; walking backwards keeps the
            // unvisited indices valid.
            for (i in grid.childCount - 1 downTo 0)
                if (grid.getChildAt(i) !in video) grid.removeViewAt(i)
            // Each new view's original slot replaces any earlier record for it, then the view
            // moves in with weight 1, so views split the height equally.
            for (view in video) if (view.parent != grid) {
                pipSlots.removeAll { it.view === view }
                (view.parent as? ViewGroup)?.let {
                    pipSlots.add(Slot(view, it, it.indexOfChild(view), view.layoutParams))
                }
                detach(view)
                grid.addView(view, LinearLayout.LayoutParams(-1, 0, 1f))
            }
        } else if (root.getChildAt(0)?.tag != PIP_VOICE) {
            root.removeAllViews()
            root.addView(voiceBubble().apply { tag = PIP_VOICE },
                FrameLayout.LayoutParams(-1, -1))
        }
        return root
    }

    // Puts the PiP-hosted video views back where they came from. Returns
    // false if a still-managed view could not be put back because its old
    // parent is detached or refused it.
    private fun restorePipSlots(): Boolean {
        // Slots are restored in reverse. Example: A at index 2 and then B, shifted down to 2, were
        // both recorded at 2; inserting B at 2 and then A at 2 brings back A at 2 and B at 3.
        var restored = true
        for (slot in pipSlots.asReversed()) {
            val view = slot.view
            // Views no longer owned by a leg are skipped and do not count as failures.
            if (legs.values.any { it.video === view }) {
                if (slot.parent.isAttachedToWindow) {
                    detach(view)
                    // The index is clamped because the parent may have fewer children now.
                    val index = slot.index.coerceIn(0, slot.parent.childCount)
                    if (runCatching {
                            if (slot.params != null) slot.parent.addView(view, index, slot.params)
                            else slot.parent.addView(view, index)
                        }.isFailure) restored = false
                } else restored = false
            }
        }
        pipSlots.clear()
        return restored
    }

    /**
     * Voice calls use 1:1; several or no video views, or no known remote size, use 4:3. Otherwise
     * the remote aspect is kept in thousandths: 1920×1080 gives 1777/1000, 720×1280 gives
     * 562/1000, 300×1000 is clamped to 420/1000.
     */
    private fun pipRatio(): Rational {
        if (pipKind != "video") return Rational(1, 1)
        val videos = legs.values.mapNotNull { it.video }
        if (videos.size != 1) return Rational(4, 3)
        val obs = runCatching { videos[0].observation() }.getOrNull()
        val w = obs?.optInt("remote_width") ?: 0
        val h = obs?.optInt("remote_height") ?: 0
        if (w <= 0 || h <= 0) return Rational(4, 3)
        // Keep inside Android's picture-in-picture aspect ratio limits.
        val ratio = (w.toDouble() / h).coerceIn(0.42, 2.38)
        return Rational((ratio * 1_000).toInt(), 1_000)
    }
    /**
     * Screen bounds of the first video view, for the PiP transition; null when it is hidden, has
     * no width or has no visible area.
     */
    private fun sourceHint(): Rect? {
        val video = legs.values.firstNotNullOfOrNull { it.video } ?: return null
        if (!video.isShown || video.width <= 0) return null
        return Rect().takeIf {
            video.getGlobalVisibleRect(it) && !it.isEmpty
        }
    }

    /**
     * Muted means the state file exists and holds "1"; a missing or unreadable file counts as not
     * muted.
     */
    private fun mutedNow(mute: CallMute): Boolean = runCatching {
        val state = File(File(ctx.filesDir, "zero.9.data"), mute.state)
        state.isFile && state.readText().trim() == "1"
    }.getOrDefault(false)

    /**
     * Posting several times before the first runs still queues only one refresh.
     */
    private fun schedulePipRefresh() {
        if (pipRefreshPosted) return
        pipRefreshPosted = true
        ui.post {
            pipRefreshPosted = false
            refreshPip()
        }
    }

    /** Sends picture-in-picture state to the host only when it changed. */
    internal fun refreshPip() {
        // muted is null when there is no call or the leave URL names no mute state; the source
        // hint is sent only outside PiP.
        val next = CallPip(
            live = legs.isNotEmpty(),
            ratio = pipRatio(),
            muted = if (legs.isEmpty()) null else callMute(pipLeave)?.let { mutedNow(it) },
            canEnd = legs.isNotEmpty() && pipLeave.isNotEmpty(),
            source = if (legs.isNotEmpty() && !inPip) sourceHint() else null,
        )
        // Compared with CallPip's equals, so an unchanged snapshot is not sent again.
        if (next != lastPip) {
            lastPip = next
            host.updateCallPip(next)
        }
        if (legs.isEmpty() && inPip) host.closeCallPip()
    }

    /**
     * The layout is created once, hidden, and moved into the current chrome host whenever that
     * host changes; with no host it stays where it is.
     */
    private fun ensurePipLayout(): FrameLayout {
        val parent = host.callChromeHost()
        val layout = pipLayout ?: FrameLayout(ctx).apply {
            setBackgroundColor(0xFF0D0D0D.toInt())
            visibility = View.GONE
            pipLayout = this
        }
        if (layout.parent != parent && parent != null) {
            (layout.parent as? ViewGroup)?.removeView(layout)
            parent.addView(layout, FrameLayout.LayoutParams(-1, -1))
        }
        return layout
    }

    private fun voiceBubble(): View {
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xFF0D0D0D.toInt())
        }
        box.addView(TextView(ctx).apply {
            text = "📞"; textSize = 34f; gravity = Gravity.CENTER
        })
        box.addView(TextView(ctx).apply {
            text = pipPeer.ifEmpty { "On call" }
            setTextColor(0xFFFFFFFF.toInt()); textSize = 15f
            setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, 0)
        })
        // The line shows "● On call" until the first tick replaces it.
        val clock = TextView(ctx).apply {
            setTextColor(0xFF7CC4FF.toInt()); textSize = 13f
            gravity = Gravity.CENTER; setPadding(0, dp(2), 0, 0)
            text = "● On call"
        }
        box.addView(clock)
        startClock(clock)
        return box
    }

    /**
     * Truncates: with density 2.75, dp(6) is 16.
     */
    private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * Only one clock ticks at a time: each runnable stops once clock points at another view,
     * ticking is cleared, or the start time is reset. 125 s shows "● 02:05"; minutes do not wrap
     * into hours, so 3725 s shows "● 62:05".
     */
    private fun startClock(target: TextView) {
        ticking = true; clock = target
        val tick = object : Runnable {
            override fun run() {
                if (!ticking || callStartMs == 0L || clock !== target) return
                val sec = ((System.currentTimeMillis() - callStartMs) / 1000).coerceAtLeast(0)
                target.text = "● %02d:%02d".format(sec / 60, sec % 60)
                ui.postDelayed(this, 1000)
            }
        }
        ui.post(tick)
    }

    private fun showChip(focus: Boolean = false) {
        val parent = host.callChromeHost() ?: return
        val existing = chip as? TextView
        // A chip already visible in the same parent keeps its focus position; one missing or in
        // another parent is recreated there.
        val preservePosition = existing != null && existing.parent == parent &&
            existing.visibility == View.VISIBLE
        val add = existing == null || existing.parent != parent
        if (add) (existing?.parent as? ViewGroup)?.removeView(existing)
        val tv = if (add) TextView(ctx).apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            // The focused state comes first because StateListDrawable uses the first matching
            // entry, and the empty state set matches everything.
            val state = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
                    setColor(0xFF3A7BFF.toInt())
                    cornerRadius = dp(22).toFloat()
                    setStroke(dp(3), 0xFFFFFFFF.toInt())
                })
                addState(intArrayOf(), GradientDrawable().apply {
                    setColor(0xFF2257D6.toInt())
                    cornerRadius = dp(22).toFloat()
                })
            }
            background = state
            isClickable = true; isFocusable = true
            // Focusable by keys only, not by touch.
            isFocusableInTouchMode = false
            setOnClickListener { returnToCall() }
            // Confirm keys are consumed on both down and up, but the return happens only on up.
            setOnKeyListener { _, keyCode, event ->
                val handled = keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                    keyCode == KeyEvent.KEYCODE_BUTTON_A
                if (handled && event.action == KeyEvent.ACTION_UP) returnToCall()
                handled
            }
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            )
            lp.topMargin = dp(10)
            parent.addView(this, lp)
            chip = this
        } else existing!!
        val peer = pipPeer.ifEmpty { "in progress" }
        tv.text = "↩  Return to call — $peer"
        tv.contentDescription = "Return to call with ${pipPeer.ifEmpty { "the other person" }}"
        // Hidden while in PiP but kept, so leaving PiP can show it again.
        tv.visibility = if (inPip) View.GONE else View.VISIBLE
        tv.bringToFront()
        // Television focus moves to the chip only when it is new, was not already visible there,
        // or focus is asked for. The request is posted and rechecked so a chip replaced or hidden
        // meanwhile is not focused.
        if (!inPip && (add || !preservePosition || focus) && AudioBridge.isTelevision(ctx)) tv.post {
            if (chip === tv && tv.isShown && !inPip) tv.requestFocus()
        }
    }

    private fun removeChip() {
        chip?.let { (it.parent as? ViewGroup)?.removeView(it) }
        chip = null
    }

    private fun returnToCall() {
        val ret = pipReturn
        // Does nothing until a page has reported a return URL and a renderer.
        if (ret.isNotEmpty()) acting?.navigate(ret, "get")
    }

    private companion object {
        /**
         * Tags on the first child of the PiP layout that tell preparePipSurface which content it
         * already holds.
         */
        const val PIP_GRID = "zero-pip-grid"
        const val PIP_VOICE = "zero-pip-voice"
    }
}
