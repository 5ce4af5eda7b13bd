package com.cyvalin.zero

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * One call's video leg, as the view a call page places. Uplink: the shared camera
 * ([SharedCameraCapture]) sends to the engine's ingress [inP] while [source] is "camera", and
 * shows its self-preview in the corner. Downlink: the view asks the engine's egress [outP] for
 * the remote stream ("K", a sync frame, as the camera's consumers ask it), puts the frames back
 * together ([VideoDatagrams.Assembler]) and decodes them onto the picture.
 */
internal class ZeroVideoCallView(
    ctx: Context,
    callId: String,
    private val inP: Int,
    private val outP: Int,
    peer: String,
    facing: String,
    source: String,
    private val requestPerms: ((Boolean) -> Unit) -> Unit,
) : FrameLayout(ctx) {
    /** Owned by [CallHost]: leaving the window does not stop the leg. */
    var managed = false

    /** "front" or "back"; the shared camera turns on a change. */
    var facing = facing
        set(value) {
            if (value == field) return
            field = value
            SharedCameraCapture.setFacing(context, value)
        }

    /** "camera" sends the camera; anything else ("off", "screen") sends no camera. */
    var source = source
        set(value) {
            if (value == field) return
            field = value
            if (running) camera()
        }

    private val picture = TextureView(ctx)
    private val self = TextureView(ctx)
    @Volatile private var running = false
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var surface: Surface? = null
    private var preview: Surface? = null
    private var decoder: MediaCodec? = null
    private var decoderSurface: Surface? = null
    @Volatile private var lastPreviewAt = 0L
    @Volatile private var remoteWidth = 0
    @Volatile private var remoteHeight = 0
    @Volatile private var decodedFrames = 0L
    @Volatile private var displayedFrames = 0L
    @Volatile private var receivedBytes = 0L

    init {
        contentDescription = "Video call with $peer"
        setBackgroundColor(Color.BLACK)
        addView(picture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val dp = resources.displayMetrics.density
        addView(self, LayoutParams((96 * dp).toInt(), (128 * dp).toInt(), Gravity.BOTTOM or Gravity.END))
        picture.surfaceTextureListener = Textures({ surface = it }, {})
        self.surfaceTextureListener = Textures({ s ->
            preview = s
            if (s != null) SharedCameraCapture.offerPreview(this, s) else SharedCameraCapture.withdrawPreview(this)
        }) { lastPreviewAt = System.currentTimeMillis() }
    }

    fun startLeg() {
        if (running) return
        running = true
        requestPerms { granted -> if (granted && running) camera() }
        if (outP > 0) thread(isDaemon = true, name = "zero-vid-down") { receive() }
    }

    fun stopLeg() {
        running = false
        SharedCameraCapture.release(this)
        socket?.close()
    }

    /** The camera's capture size changed: the self-preview takes its shape. */
    fun captureSizeChanged() = post {
        val w = SharedCameraCapture.frameWidth
        val h = SharedCameraCapture.frameHeight
        if (w > 0 && h > 0) self.layoutParams = self.layoutParams.apply { width = height * w / h }
    }

    fun observation(): JSONObject = JSONObject()
        .put("source", source)
        .put("last_preview_at_ms", lastPreviewAt)
        .put("remote_width", remoteWidth)
        .put("remote_height", remoteHeight)
        .put("decoded_frames", decodedFrames)
        .put("displayed_frames", displayedFrames)
        .put("received_bytes", receivedBytes)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!managed) stopLeg()
    }

    private fun camera() {
        if (source != "camera") return SharedCameraCapture.release(this)
        SharedCameraCapture.register(this, inP, facing)
        preview?.let { SharedCameraCapture.offerPreview(this, it) }
        SharedCameraCapture.ensureCapture(context)
    }

    private fun receive() {
        val loopback = InetAddress.getByName("127.0.0.1")
        val sock = runCatching { DatagramSocket(0, loopback) }.getOrNull() ?: return
        socket = sock
        val egress = InetSocketAddress(loopback, outP)
        val assembler = VideoDatagrams.Assembler()
        val buf = ByteArray(65536)
        var lost = 0L
        fun ask() = runCatching { sock.send(DatagramPacket(byteArrayOf('K'.code.toByte()), 1, egress)) }
        try {
            sock.soTimeout = 1000
            ask()
            while (running) {
                val p = DatagramPacket(buf, buf.size)
                // A quiet second asks again, so a late or restarted egress still gets a sync frame.
                try { sock.receive(p) } catch (_: SocketTimeoutException) { ask(); continue }
                receivedBytes += p.length
                val frame = assembler.take(buf, p.length)
                if (assembler.lost != lost) { lost = assembler.lost; ask() }
                if (frame != null && !decode(frame)) ask()
            }
        } catch (_: Throwable) {
        } finally {
            dropDecoder()
            sock.close()
        }
    }

    /** Feeds one frame to the decoder; false when the decoder needs a sync frame to go on. */
    private fun decode(frame: ByteArray): Boolean = try {
        val out = surface
        // A new picture surface needs a new decoder, which starts at the next sync frame.
        if (decoder != null && decoderSurface !== out) dropDecoder()
        val codec = decoder ?: MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also {
            it.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480).apply {
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1 shl 20)
            }, out, null, 0)
            it.start()
            decoder = it
            decoderSurface = out
        }
        val input = codec.dequeueInputBuffer(10_000)
        if (input >= 0) {
            codec.getInputBuffer(input)!!.put(frame)
            codec.queueInputBuffer(input, 0, frame.size, System.nanoTime() / 1000, 0)
        }
        val info = MediaCodec.BufferInfo()
        while (true) {
            val o = codec.dequeueOutputBuffer(info, 0)
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                remoteWidth = codec.outputFormat.getInteger(MediaFormat.KEY_WIDTH)
                remoteHeight = codec.outputFormat.getInteger(MediaFormat.KEY_HEIGHT)
            } else if (o >= 0) {
                decodedFrames++
                codec.releaseOutputBuffer(o, out != null)
                if (out != null) displayedFrames++
            } else break
        }
        input >= 0
    } catch (_: Throwable) {
        dropDecoder()
        false
    }

    private fun dropDecoder() {
        decoder?.let { runCatching { it.stop() }; runCatching { it.release() } }
        decoder = null
        decoderSurface = null
    }

    /** A TextureView's surface as [Surface] (null when it goes), and each new frame drawn. */
    private class Textures(val changed: (Surface?) -> Unit, val drawn: () -> Unit) : TextureView.SurfaceTextureListener {
        private var s: Surface? = null
        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) = changed(Surface(st).also { s = it })
        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
            changed(null)
            s?.release()
            s = null
            return true
        }
        override fun onSurfaceTextureUpdated(st: SurfaceTexture) = drawn()
    }
}
