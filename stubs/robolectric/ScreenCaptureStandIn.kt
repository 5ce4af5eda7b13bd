// A plain stand-in for screen capture (android.media.projection), which Robolectric lacks
// (getMediaProjection gives null), and for the ImageReader a capture is read through, whose
// images carry no pixels under Robolectric: Robolectric shadows (listed in
// robolectric.properties). Only the members Zero calls.
package com.cyvalin.zero.standin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IVirtualDisplayCallback
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.WindowManagerGlobal
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Consent given (RESULT_OK with its data) gives a projection of the screen. */
@Implements(MediaProjectionManager::class)
class MediaProjectionManagerStandIn {
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent?): MediaProjection? {
        if (resultCode != Activity.RESULT_OK || resultData == null) return null
        val app = RuntimeEnvironment.getApplication()
        return Shadow.newInstance(
            MediaProjection::class.java,
            arrayOf(Context::class.java, IMediaProjection::class.java, DisplayManager::class.java),
            arrayOf(app, null, app.getSystemService(DisplayManager::class.java)),
        )
    }
}

/**
 * The projection: a virtual display mirrors the screen, so its surface is shown what the
 * app's windows draw (drawn at their places on the screen, once, on the main thread).
 */
@Implements(MediaProjection::class)
class MediaProjectionStandIn {
    private val callbacks = mutableListOf<Pair<MediaProjection.Callback, Handler?>>()

    @Implementation fun __constructor__(context: Context, impl: IMediaProjection?, displayManager: DisplayManager) = Unit

    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
        callbacks += callback to handler
    }

    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int,
        surface: Surface?, callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay {
        // Android 14's rule for apps that target it: no capture before a callback is registered.
        val target = RuntimeEnvironment.getApplication().applicationInfo.targetSdkVersion
        check(target < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || callbacks.isNotEmpty()) {
            "A MediaProjection.Callback must be registered before createVirtualDisplay"
        }
        Handler(Looper.getMainLooper()).post {
            val screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(screen)
            for (window in WindowManagerGlobal.getInstance().windowViews) {
                if (window.visibility != View.VISIBLE) continue
                val at = IntArray(2).also(window::getLocationOnScreen)
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                window.draw(canvas)
                canvas.restore()
            }
            (surface as? ImageReaderStandIn.Queue)?.show(screen)
        }
        val global = DisplayManagerGlobal.getInstance()
        return ReflectionHelpers.callConstructor(
            VirtualDisplay::class.java,
            ClassParameter.from(DisplayManagerGlobal::class.java, global),
            ClassParameter.from(Display::class.java, global.getRealDisplay(Display.DEFAULT_DISPLAY)),
            ClassParameter.from(IVirtualDisplayCallback::class.java, null),
            ClassParameter.from(Surface::class.java, surface),
        )
    }

    /** The registered callbacks hear of the stop, each on its handler. */
    @Implementation fun stop() {
        for ((callback, handler) in callbacks) (handler ?: Handler(Looper.getMainLooper())).post { callback.onStop() }
    }
}

/** The reader: its surface queues the frames shown on it; each becomes an RGBA_8888 image. */
@Implements(ImageReader::class)
class ImageReaderStandIn {
    @RealObject private lateinit var real: ImageReader
    private var latest: Image? = null
    private var listener: ImageReader.OnImageAvailableListener? = null
    private var handler: Handler? = null
    private val queue = Queue()

    /** The surface a display draws into. */
    inner class Queue : Surface() {
        fun show(frame: Bitmap) {
            val pixels = ByteBuffer.allocateDirect(frame.byteCount)
            frame.copyPixelsToBuffer(pixels)
            pixels.rewind()
            latest = Frame(frame.width, frame.height, pixels)
            listener?.let { l -> (handler ?: Handler(Looper.getMainLooper())).post { l.onImageAvailable(real) } }
        }
    }

    @Implementation fun getSurface(): Surface = queue

    @Implementation
    fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        this.listener = listener
        this.handler = handler
    }

    @Implementation fun acquireLatestImage(): Image? = latest.also { latest = null }

    @Implementation fun close() {
        latest = null
        listener = null
    }

    /** One frame, its pixels as the bitmap holds them (RGBA bytes on a device). */
    private class Frame(private val w: Int, private val h: Int, private val pixels: ByteBuffer) : Image() {
        private val at = SystemClock.elapsedRealtimeNanos()

        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = at
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = w * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = pixels
        })
        override fun close() = Unit
    }
}
