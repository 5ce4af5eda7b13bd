package com.cyvalin.zero

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.WindowManager
import androidx.core.content.ContextCompat
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's camera, encoded to H.264 once and fanned out to every live
 * call leg that wants video:
 *   camera --> CameraFrameSurface --> encoder input surface --> encoded
 *   frames --> one UDP datagram stream per leg over loopback.
 */
internal object SharedCameraCapture {
    /**
     * Read without the lock by the drain and control threads; the drain loop compares it by
     * identity to notice replacement.
     */
    @Volatile private var encoder: MediaCodec? = null
    private var encSurface: Surface? = null
    private var frameSurface: CameraFrameSurface? = null
    private var session: CameraCaptureSession? = null
    private var camera: CameraDevice? = null
    private var camThread: HandlerThread? = null
    private var camHandler: Handler? = null
    private var encThread: Thread? = null
    private var upSock: DatagramSocket? = null

    @Volatile private var running = false

    /** Bumped on every stop; callbacks from an older capture see the drift and bail. */
    @Volatile private var cameraGeneration = 0

    /** Encoded frames go to each leg's local media ingress port. */
    private val loopback = InetAddress.getByName("127.0.0.1")

    /** Active consumers: call leg (any owner id) -> that leg's video
     * ingress port (0 = leg added but its port not yet known). Every
     * consumer gets the same encoded stream, one datagram per entry. */
    private val legPorts =
        Collections.synchronizedMap(LinkedHashMap<Any, Int>())

    /** One preview surface per leg, first valid one wins the GPU preview. */
    private val previewOffers = LinkedHashMap<Any, Surface>()
    private var activePreview: Surface? = null

    private var facing: String = "front"

    /** Identity of the opened device while a capture is live. */
    @Volatile private var cameraId: String = ""

    /** Camera facts gathered once per capture, reported by [observation]. */
    @Volatile private var availableCameras = JSONArray()

    /** Latest capture rate the camera reported, from the repeating
     * request's SENSOR_FRAME_DURATION. */
    @Volatile private var cameraFps: Double = 30.0

    /** The resolution the camera is providing, announced to call views
     * whenever it changes. */
    @Volatile var frameWidth = 640
        private set
    @Volatile var frameHeight = 480
        private set

    /** Encode sizes, largest first; each camera gets the largest one its
     * encoder supports, and a slow encoder steps down one rung at a time. */
    internal val encodeLadder = listOf(1920 to 1080, 1280 to 720, 960 to 540, 640 to 480, 640 to 360)

    /** Encoder chosen for the current camera. */
    private var encoderName: String? = null

    /** True when the chosen encoder is software; only then does a slow
     * encode step the limit down. */
    @Volatile private var softwareEncoder = false

    /** A camera the user can pick, with its encoder and capture sizes. */
    internal data class CameraOption(
        val id: String,
        val label: String,
        val encoder: String,
        val sizes: List<Pair<Int, Int>>,
        val offeredSizes: List<String>,
        val encode: Pair<Int, Int> = 640 to 480,
        val accelerated: Boolean = true,
    )

    internal data class CapturePlan(val input: Pair<Int, Int>, val encode: Pair<Int, Int>)

    internal fun observation(): JSONObject = JSONObject().also { obs ->
        obs.put("camera_id", cameraId)
        /**
         * org.json removes a key put with a null value, so an absent key means no encoder chosen
         * or no capture running.
         */
        obs.put("encoder", encoderName)
        obs.put("cameras", availableCameras)
        obs.put("encoded_frames", encodedFrames)
        obs.put("encoded_bytes", encodedBytes)
        obs.put("capture_size", frameSurface?.let { "${it.width}x${it.height}" })
        obs.put("encode_limit", frameSurface?.encodeLimit?.let { "${it.first}x${it.second}" })
    }

    /** Running totals reported by [observation]. */
    @Volatile private var encodedFrames = 0L
    @Volatile private var encodedBytes = 0L

    /**
     * Switches facing and restarts a running capture on an actual change.
     */
    @Synchronized
    fun setFacing(ctx: Context, want: String) {
        // The same facing changes nothing: no preference edit, no restart.
        if (want == facing) return
        facing = want
        // A facing change drops any explicit camera pick so the default
        // camera follows the new facing.
        ctx.getSharedPreferences("call-media", Context.MODE_PRIVATE)
            .edit().remove("camera").apply()
        // Only a running capture restarts; otherwise the new facing applies at the next start.
        restart(ctx)
    }

    @Synchronized
    fun offerPreview(leg: Any, surface: Surface): Boolean {
        previewOffers[leg] = surface
        syncPreview()
        // Tells the caller whether its surface is the one now shown.
        return activePreview === surface
    }

    @Synchronized
    fun withdrawPreview(leg: Any) {
        previewOffers.remove(leg)
        syncPreview()
    }

    /**
     * Invalid surfaces are skipped, so a destroyed view's offer yields to the next leg's.
     */
    private fun desiredPreview(): Surface? =
        previewOffers.values.firstOrNull { it.isValid }

    private fun syncPreview() {
        val want = desiredPreview()
        // Compared by identity; the change is applied on the camera thread, where the frame
        // surface is set up.
        if (want === activePreview) return
        activePreview = want
        camHandler?.post { frameSurface?.setPreview(want) }
    }

    /** A leg joins the camera's consumers. */
    @Synchronized
    fun register(leg: Any, videoIn: Int, facing: String) {
        // Port 0 is allowed and marks a leg whose port is not yet known; registering does not
        // start the camera.
        legPorts[leg] = videoIn
        // The most recent registration's facing applies to the whole shared capture.
        this.facing = facing
    }

    /** Restarts a running capture, keeping its consumers and preview
     * offers: stopping clears the offers, so they are put back after. */
    private fun restart(ctx: Context) {
        if (!running) return
        // Copied before stopping because stopAll clears previewOffers; once they are put back, the
        // next capture's start block picks up the same preview through activePreview.
        val previews = LinkedHashMap(previewOffers)
        stopAll { ensureCapture(ctx) }
        previewOffers.putAll(previews)
        syncPreview()
    }

    /** Starts the shared camera if any leg wants it and none is running. */
    @Synchronized
    fun ensureCapture(ctx: Context) {
        // Returns without error when no leg is registered, permission is missing, or no camera or
        // capture plan is found.
        if (running || legPorts.isEmpty()) return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) return
        val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return
        val id = pickCamera(ctx, mgr) ?: return
        val chars = mgr.getCameraCharacteristics(id)
        val sensor = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val face = chars.get(CameraCharacteristics.LENS_FACING)
        val frontFacing = face == CameraCharacteristics.LENS_FACING_FRONT

        val options = cameras(ctx)
        val selected = options.firstOrNull { it.id == id } ?: return
        val plan = capturePlan(selected, selectedQuality(ctx)) ?: return
        val limit = plan.encode
        val cap = plan.input
        val frame = Size(cap.first, cap.second)
        encoderName = selected.encoder
        // Only with a software encoder do slow windows in drainEncoder step the limit down.
        softwareEncoder = !selected.accelerated
        cameraId = id
        availableCameras = JSONArray().apply {
            options.forEach { option ->
                put(JSONObject()
                    .put("id", option.id)
                    .put("name", option.label)
                    .put("encoder", option.encoder)
                    .put("sizes", JSONArray(option.sizes.map { "${it.first}x${it.second}" }))
                    .put("camera_formats", JSONArray(option.offeredSizes)))
            }
        }

        MeshService.callCapture(camera = true)
        // Set before the asynchronous open so a second call returns early instead of opening the
        // camera twice.
        running = true
        val thread = HandlerThread("zero-vid-cam").apply { start() }
        val handler = Handler(thread.looper)
        camThread = thread
        camHandler = handler

        // Captured so every callback below can tell whether this capture is still the current one.
        val gen = cameraGeneration
        handler.post {
            synchronized(this) {
            // Rechecked on the camera thread: a stop between posting and running this clears
            // running or bumps the generation.
            if (!running || gen != cameraGeneration) return@post
            try {
                val display =
                    (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                        .defaultDisplay
                val surf = CameraFrameSurface(
                    frame.width,
                    frame.height,
                    sensor,
                    frontFacing,
                    handler,
                    { CameraFrameSurface.rotationDegrees(sensor, display.rotation * 90, frontFacing) },
                    { w, h ->
                        synchronized(this@SharedCameraCapture) {
                            // Throwing instead of returning a surface keeps a late resize from a
                            // stopped capture from creating an encoder and socket that no stop
                            // would tear down.
                            if (!running || gen != cameraGeneration)
                                throw IllegalStateException("capture ended")
                            // The socket and its listener are made once per capture, on the first
                            // encoder request; later resizes reuse them.
                            if (upSock == null) {
                                val socket = VideoDatagrams.socket()
                                listen(socket)
                                upSock = socket
                            }
                            // Replace any previous encoder; its drain loop
                            // exits on the identity mismatch.
                            encoder?.also { old ->
                                encoder = null
                                runCatching { old.stop() }
                                runCatching { old.release() }
                            }
                            encSurface?.release()
                            encSurface = null
                            val enc = try {
                                setupEncoder(w, h)
                            } catch (t: Throwable) {
                                // The encoder refused this size: step the
                                // limit down one rung before failing.
                                frameSurface?.let { it.encodeLimit = smallerLimit(it.encodeLimit) }
                                throw t
                            }
                            val t = Thread({ drainEncoder(enc, gen) }, "zero-vid-enc")
                            // A daemon thread, so a drain blocked in the codec does not keep the
                            // process alive.
                            t.isDaemon = true
                            encThread = t
                            t.start()
                            encSurface!!
                        }
                    },
                    { w, h ->
                        frameWidth = w
                        frameHeight = h
                        // Tell call views the new capture size.
                        val legs = synchronized(legPorts) {
                            legPorts.keys.toList()
                        }
                        for (leg in legs) {
                            if (leg is ZeroVideoCallView) leg.captureSizeChanged()
                        }
                    },
                    {
                        synchronized(legPorts) {
                            // True once at least one leg has a known port.
                            legPorts.values.any { it > 0 }
                        }
                    },
                )
                surf.encodeLimit = limit
                frameSurface = surf
                surf.setPreview(activePreview)
                Log.i(
                    "zero-call",
                    "camera open id=$id sensor=$sensor front=$frontFacing input=$frame encode<=$limit",
                )
                mgr.openCamera(id, object : CameraDevice.StateCallback() {
                    override fun onOpened(cam: CameraDevice) {
                        synchronized(this@SharedCameraCapture) {
                        // The open can finish after a stop, a restart or the last hangup; the
                        // device is then closed rather than left open with no owner.
                        if (!running || legPorts.isEmpty() ||
                            gen != cameraGeneration) {
                            cam.close()
                            return
                        }
                        camera = cam
                        cam.createCaptureSession(
                            listOf(surf.cameraSurface),
                            object : CameraCaptureSession.StateCallback() {
                                override fun onConfigured(s: CameraCaptureSession) {
                                    synchronized(this@SharedCameraCapture) {
                                    // The same check for a session configured after the capture
                                    // ended.
                                    if (!running || gen != cameraGeneration) {
                                        s.close(); return
                                    }
                                    session = s
                                    try {
                                        val req = cam.createCaptureRequest(
                                            CameraDevice.TEMPLATE_RECORD
                                        )
                                        req.addTarget(surf.cameraSurface)
                                        // Of the ranges topping out at 30 fps,
                                        // take the one with the highest floor.
                                        chars.get(
                                            CameraCharacteristics
                                                .CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
                                        )?.filter { it.upper == 30 }
                                            ?.maxByOrNull { it.lower }
                                            ?.let {
                                                // Example: from [15,30], [24,30] and [30,30] this
                                                // picks [30,30]; with no range topping out at 30 the
                                                // template's default stays.
                                                req.set(
                                                    CaptureRequest
                                                        .CONTROL_AE_TARGET_FPS_RANGE,
                                                    it,
                                                )
                                            }
                                        s.setRepeatingRequest(
                                            req.build(),
                                            object : CameraCaptureSession.CaptureCallback() {
                                                override fun onCaptureCompleted(
                                                    session: CameraCaptureSession,
                                                    request: CaptureRequest,
                                                    result: TotalCaptureResult,
                                                ) {
                                                    result.get(
                                                        CaptureResult.SENSOR_FRAME_DURATION
                                                    )?.takeIf { it > 0 }?.let {
                                                        // Frame duration is in nanoseconds; e.g. 33_333_333
                                                        // ns gives 30.0 fps. A missing or zero duration
                                                        // keeps the last value.
                                                        cameraFps = 1e9 / it
                                                    }
                                                }
                                            },
                                            handler,
                                        )
                                    } catch (t: Throwable) {
                                        Log.e("zero-call", "camera repeating request", t)
                                    }
                                    }
                                }

                                override fun onConfigureFailed(s: CameraCaptureSession) {
                                    Log.e("zero-call", "camera session configuration failed")
                                    // As for a lost camera: the capture ends, so it can open again.
                                    synchronized(this@SharedCameraCapture) { if (gen == cameraGeneration) stopAll() }
                                }
                            },
                            handler,
                        )
                        }
                    }

                    override fun onDisconnected(cam: CameraDevice) {
                        Log.w("zero-call", "camera disconnected")
                        cam.close()
                        synchronized(this@SharedCameraCapture) {
                            // Cleared only while it is still the current device, so a late
                            // callback from an old camera cannot drop a newer one.
                            if (camera === cam) camera = null
                            // A lost camera ends this capture, so the next ensureCapture opens
                            // it again.
                            if (gen == cameraGeneration) stopAll()
                        }
                    }

                    override fun onError(cam: CameraDevice, err: Int) {
                        Log.e("zero-call", "camera error=$err")
                        cam.close()
                        synchronized(this@SharedCameraCapture) {
                            if (camera === cam) camera = null
                            if (gen == cameraGeneration) stopAll()
                        }
                    }
                }, handler)
            } catch (t: Throwable) {
                Log.e("zero-call", "camera start failed", t)
                // A failed start tears down fully, clearing running and bumping the generation, so
                // a later ensureCapture can try again.
                stopAll()
            }
            }
        }
    }

    /** A leg leaves (hangup). Last one out turns the camera off. */
    @Synchronized
    fun release(leg: Any) {
        // The leaving consumer's bitrate request, keyed by its port, goes with it.
        legPorts.remove(leg)?.let { requestedBps.remove(it) }
        previewOffers.remove(leg)
        // With legs left, the preview passes to the next valid offer.
        if (legPorts.isEmpty()) stopAll() else syncPreview()
    }


    private fun setupEncoder(width: Int, height: Int): MediaCodec {
        // Bitrate ceiling scales with the pixel count.
        encoderMaxBps = when {
            // 2_073_600 is 1920x1080, 921_600 is 1280x720 and 518_400 is 960x540; e.g. 1280x720
            // gets 2.5 Mbps and 640x480 gets 1 Mbps. This must be set before targetBps is read for
            // KEY_BIT_RATE below.
            width * height >= 2_073_600 -> 4_500_000
            width * height >= 921_600 -> 2_500_000
            width * height >= 518_400 -> 1_500_000
            else -> 1_000_000
        }
        val codec = encoderName?.let { MediaCodec.createByCodecName(it) }
            ?: MediaCodec.createEncoderByType("video/avc")
        // Constant bitrate where the encoder offers it.
        val supportsCbr = runCatching {
            codec.codecInfo
                .getCapabilitiesForType("video/avc")
                .encoderCapabilities
                .isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
        }.getOrDefault(false)
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            width,
            height,
        ).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
            )
            setInteger(MediaFormat.KEY_BIT_RATE, targetBps())
            if (supportsCbr) {
                setInteger(
                    MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR,
                )
            }
            // Realtime priority.
            setInteger(MediaFormat.KEY_PRIORITY, 0)
            // No B-frames: they hold output back for reordering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
            }
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            // A keyframe every 2 seconds, each sent with the SPS/PPS prepended in drainEncoder.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        }
        encoder = codec
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encSurface = codec.createInputSurface()
        codec.start()
        return codec
    }

    private fun drainEncoder(enc: MediaCodec, gen: Int) {
        val info = MediaCodec.BufferInfo()
        val chunker = VideoDatagrams()
        var windowStart = SystemClock.elapsedRealtime()
        var windowFrames = 0
        var slowWindows = 0   // consecutive windows below 3/4 of the camera rate
        var lastGap = 0L      // throttled datagram-failure log stamp
        // Latest codec config (SPS/PPS), prepended to every keyframe so a
        // consumer can start decoding at any keyframe.
        var pendingConfig: ByteArray? = null
        // The loop ends when the capture stops, a newer generation starts, or a resize installs a
        // different encoder; the replaced codec is stopped and released by whoever replaced it.
        while (running && gen == cameraGeneration && encoder === enc) {
            // Every 2s window: a software encoder that falls behind the
            // camera twice in a row steps the encode limit down one rung.
            val now = SystemClock.elapsedRealtime()
            val elapsed = now - windowStart
            // Example: with the camera at 30 fps the threshold is 22.5 fps; 40 frames in 2000 ms
            // is 20 fps, a slow window. A hardware encoder never counts as slow.
            if (elapsed >= 2000) {
                val fps = windowFrames * 1000.0 / elapsed
                val slow = softwareEncoder && fps < cameraFps * 0.75
                slowWindows = if (slow) slowWindows + 1 else 0
                if (slowWindows >= 2) {
                    synchronized(this@SharedCameraCapture) {
                        val surf = frameSurface
                        if (surf != null) {
                            val lower = smallerLimit(surf.encodeLimit)
                            if (lower != surf.encodeLimit) {
                                Log.w(
                                    "zero-call",
                                    "encoder ${"%.1f".format(fps)} fps " +
                                        "below camera ${"%.1f".format(cameraFps)} " +
                                        "fps; encoding <= $lower",
                                )
                                surf.encodeLimit = lower
                            }
                        }
                        // The count resets whether or not a lower rung existed, so an encoder
                        // already at the bottom rung neither logs nor steps again.
                        slowWindows = 0
                    }
                }
                windowStart = now
                windowFrames = 0
            }
            val idx = try {
                enc.dequeueOutputBuffer(info, 10_000)
            } catch (t: Throwable) {
                // The codec is gone; end the drain.
                break
            }
            // Negative results carry no buffer, so they are skipped without a release.
            if (idx < 0) continue
            val out = try {
                enc.getOutputBuffer(idx)
            } catch (t: Throwable) {
                null
            }
            if (out != null && info.size > 0) {
                out.position(info.offset)
                out.limit(info.offset + info.size)
                val nal = ByteArray(info.size)
                out.get(nal)
                // Config buffers are held rather than sent; they go out only in front of the next
                // keyframe.
                if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    pendingConfig = nal
                } else {
                    val key = (info.flags and
                        MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                    // Keyframes carry the latest SPS/PPS, so a consumer joining mid-stream or
                    // recovering from loss can start at any keyframe.
                    val payload = if (key && pendingConfig != null)
                        pendingConfig!! + nal else nal
                    encodedFrames += 1
                    encodedBytes += payload.size
                    windowFrames += 1
                    // Fan the identical encoded stream out: one datagram
                    // stream per leg whose port is known.
                    upSock?.also { socket ->
                        val ports = synchronized(legPorts) {
                            // Iterating a synchronized map needs its lock, so the ports are copied
                            // under it; legs still at port 0 are skipped.
                            legPorts.values.filter { it > 0 }
                        }
                        for (port in ports) {
                            try {
                                chunker.send(
                                    socket,
                                    payload,
                                    loopback,
                                    port,
                                )
                            } catch (t: Throwable) {
                                // Log send failures at most every 5s.
                                val nowGap = SystemClock.elapsedRealtime()
                                if (nowGap - lastGap >= 5000) {
                                    Log.e(
                                        "zero-call",
                                        "camera uplink failed " +
                                            "bytes=${payload.size} " +
                                            "key=$key",
                                        t,
                                    )
                                    lastGap = nowGap
                                }
                            }
                        }
                    }
                }
            }
            // Reached for every non-negative index, including an empty or unreadable buffer, so
            // the codec gets each output buffer back.
            try {
                enc.releaseOutputBuffer(idx, false)
            } catch (t: Throwable) {
                break
            }
        }
    }

    /** Tears the capture down. Closing runs on the camera thread; then, if
     * no newer capture started and legs remain, [afterClose] runs. */
    private fun stopAll(afterClose: (() -> Unit)? = null) {
        MeshService.callCapture(camera = false)
        // The generation is bumped before anything is torn down, so every callback, drain loop and
        // encoder request holding the old value fails its check from here on, even one already
        // past its running test.
        cameraGeneration++
        val gen = cameraGeneration
        running = false
        val oldSession = session
        session = null
        val oldCamera = camera
        camera = null
        val oldFrames = frameSurface
        frameSurface = null
        val oldEncoder = encoder
        encoder = null
        val oldEncSurface = encSurface
        encSurface = null
        val oldThread = camThread
        camThread = null
        val oldHandler = camHandler
        camHandler = null
        // Closing runs on the old camera thread after anything already queued there, so a start
        // block or session callback still in flight finishes before its objects are closed;
        // quitSafely lets this runnable complete first.
        val close = Runnable {
            runCatching { oldSession?.stopRepeating() }
            runCatching { oldSession?.close() }
            runCatching { oldCamera?.close() }
            runCatching { oldFrames?.release() }
            runCatching { oldEncoder?.stop() }
            runCatching { oldEncoder?.release() }
            runCatching { oldEncSurface?.release() }
            oldThread?.quitSafely()
            synchronized(this@SharedCameraCapture) {
                // afterClose runs only when no newer stop or start has moved the generation and
                // some leg still wants video, so a restart never revives a capture everyone has
                // left.
                if (cameraGeneration == gen && legPorts.isNotEmpty()) {
                    afterClose?.invoke()
                }
            }
        }
        // Closing the socket makes the control listener's receive throw, which ends that thread;
        // the next capture opens a fresh socket and listener.
        runCatching { upSock?.close() }
        upSock = null
        // Consumer bitrate requests do not carry over to the next capture.
        requestedBps.clear()
        activePreview = null
        previewOffers.clear()
        if (oldHandler != null) oldHandler.post(close) else close.run()
    }

    /** Bitrate requested by each consumer, keyed by its control port. */
    private val requestedBps = ConcurrentHashMap<Int, Int>()

    internal fun selectedCamera(ctx: Context): String =
        ctx.getSharedPreferences("call-media", Context.MODE_PRIVATE)
            .getString("camera", "auto") ?: "auto"

    /** User preference for camera input height. Zero means no cap. */
    internal fun selectedQuality(ctx: Context): Int =
        ctx.getSharedPreferences("call-media", Context.MODE_PRIVATE)
            .getInt("quality", 0)

    @Volatile private var encoderMaxBps = 0

    /**
     * Cameras the device offers, each with the preferred H.264 encoder,
     * its selectable capture sizes, every offered size with its best rate,
     * and the largest ladder rung that encoder can sustain.
     */
    internal fun cameras(ctx: Context): List<CameraOption> = runCatching {
        val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val encoderInfo = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .codecInfos
            .filter {
                it.isEncoder && it.supportedTypes.any { kind ->
                    kind.equals("video/avc", ignoreCase = true)
                }
            }
            .sortedBy {
                // Hardware encoders sort first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    // false sorts before true, so hardware encoders come first; before Q, the
                    // platform software codec name prefixes decide it.
                    !it.isHardwareAccelerated
                else it.name.startsWith("OMX.google.") ||
                    it.name.startsWith("c2.android.")
            }
            .firstOrNull() ?: return@runCatching emptyList()
        val caps = encoderInfo.getCapabilitiesForType("video/avc")
            .videoCapabilities
        val softwareEncoder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            !encoderInfo.isHardwareAccelerated
        else encoderInfo.name.startsWith("OMX.google.") ||
            encoderInfo.name.startsWith("c2.android.")
        val television = AudioBridge.isTelevision(ctx)
        val screenRot =
            (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay.rotation * 90
        // The first of these sizes the encoder supports becomes the probe; with no probe or no
        // achievable rate, softwareSustains always refuses.
        val hardwareProbeSize = listOf(720 to 480, 640 to 480)
            .firstOrNull { (w, h) -> caps.isSizeSupported(w, h) }
        val achievableProbeRate = hardwareProbeSize?.let { (w, h) ->
            runCatching {
                caps.getAchievableFrameRatesFor(w, h)?.lower
            }.getOrNull()
        }
        mgr.cameraIdList.mapNotNull { id ->
            val chars = mgr.getCameraCharacteristics(id)
            val orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val face = chars.get(CameraCharacteristics.LENS_FACING)
            val frontFacing = face == CameraCharacteristics.LENS_FACING_FRONT
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: return@mapNotNull null
            val sizes = map.getOutputSizes(SurfaceTexture::class.java)
                .orEmpty()
                .toList()
            // The first rung the encoder accepts at 30 fps, or that a software encoder is
            // estimated to sustain; 640x480 if none pass.
            val encode = encodeLadder.firstOrNull { (w, h) ->
                encoderSupports(w, h, orientation, frontFacing, screenRot, television) { a, b ->
                    caps.areSizeAndRateSupported(a, b, 30.0) ||
                        (softwareEncoder &&
                            softwareSustains(a, b, hardwareProbeSize, achievableProbeRate))
                }
            } ?: (640 to 480)
            val selectable = sizes
                .filter { size ->
                    val duration = map.getOutputMinFrameDuration(
                        SurfaceTexture::class.java,
                        size,
                    )
                    // Landscape, at most 1920x1080, and no slower than 34 ms per frame (about 29.4
                    // fps); a size reporting a duration of 0 is kept.
                    size.width >= size.height &&
                        size.width <= 1920 &&
                        size.height <= 1080 &&
                        (duration == 0L || duration <= 34_000_000L)
                }
                .map { it.width to it.height }
            val facingLabel = when (face) {
                CameraCharacteristics.LENS_FACING_FRONT -> "Front camera"
                CameraCharacteristics.LENS_FACING_BACK -> "Back camera"
                else -> "External camera"
            }
            val label = facingLabel + (
                chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                    ?.firstOrNull()
                    ?.let { " · %.1f mm".format(Locale.ROOT, it) }
                    .orEmpty()
                ) + " · $id"
            // Every offered size with the best rate the camera reports for it.
            val offered = sizes.map { s ->
                val nanos = map.getOutputMinFrameDuration(SurfaceTexture::class.java, s)
                // Example: 33_333_333 ns gives 30 fps after integer division; a non-positive
                // duration shows 0fps.
                val fps = if (nanos > 0) 1_000_000_000L / nanos else 0L
                "${s.width}x${s.height}:${fps}fps"
            }
            CameraOption(
                id,
                label,
                encoderInfo.name,
                selectable,
                offered,
                encode,
                !softwareEncoder,
            )
        }
    }.getOrElse { emptyList() }

    /**
     * Stores the chosen camera and quality and restarts a running capture.
     * Unknown cameras, cameras without sizes, unsupported qualities and
     * choices with no workable capture plan are refused.
     */
    @Synchronized
    internal fun select(ctx: Context, id: String, quality: Int): Boolean {
        val options = cameras(ctx)
        if (id != "auto" && options.none { it.id == id && it.sizes.isNotEmpty() })
            return false
        if (quality !in setOf(0, 480, 720, 1080)) return false
        val prefs = ctx.getSharedPreferences("call-media", Context.MODE_PRIVATE)
        // An unchanged choice returns true without restarting.
        if (id == selectedCamera(ctx) && quality == selectedQuality(ctx))
            return true
        val mgr = ctx.getSystemService(Context.CAMERA_SERVICE)
            as CameraManager
        // Resolved through pickCamera the way a start would resolve it; if no camera can be
        // picked, the choice is stored without a plan check.
        val selected = options.firstOrNull { it.id == pickCamera(ctx, mgr, id) }
        if (selected != null && capturePlan(selected, quality) == null)
            return false
        prefs.edit()
            .putString("camera", id)
            .putInt("quality", quality)
            .apply()
        restart(ctx)
        return true
    }

    /** The largest landscape size up to 1920x1080 that [supports] accepts. */
    internal fun captureSize(
        sizes: List<Pair<Int, Int>>,
        supports: (Int, Int) -> Boolean,
    ): Pair<Int, Int>? =
        sizes.filter { (w, h) -> w >= h && w <= 1920 && h <= 1080 && supports(w, h) }
            .maxByOrNull { it.first * it.second }

    internal fun capturePlan(option: CameraOption, quality: Int): CapturePlan? {
        if (quality !in setOf(0, 480, 720, 1080)) return null
        val encode = option.encode
        if (encode.first <= 0 || encode.second <= 0) return null
        // The quality cap bounds the height and a 16:9 width; e.g. 720 allows up to 1280x720, and
        // 480 allows widths up to 853.
        fun input(w: Int, h: Int) =
            w > 0 && h > 0 && w >= h && w <= 1920 && h <= 1080 &&
                (quality == 0 || (h <= quality && w <= quality * 16 / 9))
        // First rung within both the camera's encode size and the quality cap; if none fits, the
        // camera's encode size is used as is. Example: encode 1280x720 with quality 480 skips
        // 1280x720 and 960x540 and lands on 640x480.
        val encodeTarget = encodeLadder
            .firstOrNull { (w, h) ->
                w <= encode.first &&
                h <= encode.second &&
                (quality == 0 || h <= quality)
            } ?: encode
        // Smallest allowed capture size that covers the encode target,
        // else the largest allowed one.
        val capture = option.sizes
            .filter { input(it.first, it.second) }
            .filter {
                it.first >= encodeTarget.first &&
                it.second >= encodeTarget.second
            }
            .minByOrNull { it.first * it.second }
            ?: option.sizes
                .filter { input(it.first, it.second) }
                .maxByOrNull { it.first * it.second }
            ?: return null
        return CapturePlan(capture, encodeTarget)
    }

    /** Whether [supports] accepts this size as encoded. Off a TV the
     * picture may turn either way, so both orientations must pass; a TV
     * checks only its rotated output size. */
    internal fun encoderSupports(
        w: Int,
        h: Int,
        sensor: Int,
        front: Boolean,
        rotation: Int,
        television: Boolean,
        supports: (Int, Int) -> Boolean,
    ): Boolean {
        // Example: 1280x720 passes off a TV only if both 1280x720 and 720x1280 are accepted.
        if (!television) return supports(w, h) && supports(h, w)
        val output = CameraFrameSurface.outputSize(
            w,
            h,
            CameraFrameSurface.rotationDegrees(sensor, rotation, front),
        )
        return supports(output.first, output.second)
    }

    /** Whether a software encoder measured at [measuredLowFps] for
     * [measured] would still reach 30 fps at w x h, scaled by macroblocks. */
    internal fun softwareSustains(
        w: Int,
        h: Int,
        measured: Pair<Int, Int>?,
        measuredLowFps: Double?,
    ): Boolean {
        if (measured == null || measuredLowFps == null) return false
        fun blocks(w: Int, h: Int) = ((w + 15) / 16) * ((h + 15) / 16)
        val target = w * h
        // Example: probe 640x480 is 40x30 = 1200 macroblocks at 100 fps; 1280x720 is 80x45 = 3600,
        // so 100 x 1200 / 3600 = 33.3 fps, which passes. Sizes above 1280x720 never pass here.
        return target <= 1280 * 720 &&
            measuredLowFps * blocks(measured.first, measured.second) /
            blocks(w, h) >= 30.0
    }

    /** Next ladder rung with fewer pixels than [limit], or [limit] itself
     * at the bottom of the ladder. */
internal fun smallerLimit(limit: Pair<Int, Int>): Pair<Int, Int> =
        encodeLadder.firstOrNull {
            // The ladder runs largest first, so the first smaller entry is the next rung down;
            // 640x480 steps to 640x360.
            it.first * it.second < limit.first * limit.second
        } ?: limit

    private fun targetBps(): Int {
        // The lowest positive consumer request, capped by the encoder
        // ceiling, never below 150 kbps.
        val minRequest = requestedBps.values.filter { it > 0 }.minOrNull()
            ?: Int.MAX_VALUE
        // Example: ceiling 2_500_000 with requests 800_000 and 0 gives 800_000; with no positive
        // request, 2_500_000; a lone request of 100_000 gives 150_000.
        return minOf(encoderMaxBps, minRequest).coerceAtLeast(150_000)
    }

    /** Control datagrams from consumers: K asks for a sync frame
     * (throttled to one per 500 ms), B<bps> records the sender's
     * requested bitrate and applies the new target. */
    private fun listen(socket: DatagramSocket): Thread {
        val t = Thread({
            // receive cuts datagrams longer than 32 bytes to 32; the message is read up to
            // pkt.length.
            val buf = ByteArray(32)
            var lastK = 0L
            while (!socket.isClosed) {
                val pkt = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(pkt)
                } catch (t: Throwable) {
                    return@Thread
                }
                val msg = String(buf, 0, pkt.length, Charsets.US_ASCII)
                // Messages arriving while no encoder exists are dropped outright; a bitrate
                // request then is not recorded either.
                val enc = encoder ?: continue
                val p = Bundle()
                when {
                    msg == "K" -> {
                        val k = SystemClock.elapsedRealtime()
                        // Requests within 500 ms of the last honoured one are ignored; e.g. K at
                        // 0, 200 and 600 ms yields syncs at 0 and 600.
                        if (k - lastK < 500) continue // one sync for a burst
                        p.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                        lastK = k
                    }
                    msg.startsWith("B") -> {
                        // Keyed by the sender's port, so a repeat from the same consumer replaces
                        // its earlier value.
                        val ingress = pkt.port
                        val bps = msg.substring(1).toIntOrNull() ?: continue
                        requestedBps[ingress] = bps
                        p.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, targetBps())
                    }
                    else -> continue
                }
                try {
                    enc.setParameters(p)
                } catch (t: Throwable) {
                    // Best-effort; the stream keeps flowing either way.
                }
            }
        }, "zero-vid-ctl")
        t.isDaemon = true
        t.start()
        return t
    }

    /**
     * The selected camera if it exists; otherwise the first camera with the
     * current facing, then the first camera of any facing, then null.
     */
    private fun pickCamera(
        ctx: Context,
        mgr: CameraManager,
        selected: String? = selectedCamera(ctx),
    ): String? = runCatching {
        val ids = mgr.cameraIdList
        // A stored id no longer present falls back to the current facing, then to any camera; any
        // failure gives null.
        if (selected != null && selected in ids) return@runCatching selected
        val preferred =
            if (facing == "back") CameraCharacteristics.LENS_FACING_BACK
            else CameraCharacteristics.LENS_FACING_FRONT
        ids.firstOrNull {
            mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                preferred
        }
        ?: ids.firstOrNull()
    }.getOrNull()

}
