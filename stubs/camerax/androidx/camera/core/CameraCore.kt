// A plain stand-in for the camera device and CameraX (androidx.camera is not served by the
// registry), not the real library: only the classes and members Zero calls, in CameraX's names.
package androidx.camera.core

import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Which camera to bind: the back or the front one. */
class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}

/** What a camera can do. */
interface CameraInfo { fun hasFlashUnit(): Boolean }

/** What can be set on a bound camera. */
interface CameraControl { fun enableTorch(on: Boolean) }

/** A bound camera. */
interface Camera {
    val cameraInfo: CameraInfo
    val cameraControl: CameraControl
}

/** A use of the camera that can be bound: preview, capture or analysis. */
abstract class UseCase {
    /** Whether a provider has it bound to the camera. */
    @Volatile internal var bound = false
}

/** Live frames shown on a surface. */
class Preview private constructor() : UseCase() {
    /** Takes the frames the preview shows. */
    fun interface SurfaceProvider { fun show(frame: android.graphics.Bitmap) }

    internal var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder { fun build() = Preview() }
}

/** A capture failure. */
class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Still pictures written to a file. */
class ImageCapture private constructor() : UseCase() {
    class Builder {
        /** One mode: the picture is there at once. */
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) { fun build() = OutputFileOptions(file) }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /** Writes the current frame as a JPEG to [options]' file, then calls [callback] on [executor]. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val frame = if (bound) CameraDevice.frame() else null
        executor.execute {
            try {
                (frame ?: throw ImageCaptureException("Not bound to a camera")).writeJpeg(options.file)
                callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
            } catch (e: ImageCaptureException) {
                callback.onError(e)
            } catch (e: Exception) {
                callback.onError(ImageCaptureException("Cannot write ${options.file}", e))
            }
        }
    }

    companion object { const val CAPTURE_MODE_MINIMIZE_LATENCY = 1 }
}

/** A frame handed to an analyzer; it must be closed. */
interface ImageProxy : AutoCloseable {
    val planes: Array<PlaneProxy>
    val width: Int
    val height: Int

    /** One plane of a frame. */
    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }
}

/** Frames handed to an analyzer. */
class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer { fun analyze(image: ImageProxy) }

    @Volatile private var analyzer: Analyzer? = null
    @Volatile private var executor: Executor? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.executor = executor; this.analyzer = analyzer }

    fun clearAnalyzer() { analyzer = null; executor = null }

    private val open = AtomicBoolean(false)

    /** Hands [frame]'s Y plane to the analyzer, unless the last frame is still open (keep only latest). */
    internal fun offer(frame: Frame) {
        val a = analyzer ?: return
        val ex = executor ?: return
        if (!open.compareAndSet(false, true)) return
        val proxy = object : ImageProxy {
            override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(frame.luminance)
                override val rowStride = frame.width
            })
            override val width = frame.width
            override val height = frame.height
            override fun close() = open.set(false)
        }
        // An executor already shut down takes no more frames.
        runCatching { ex.execute { a.analyze(proxy) } }.onFailure { open.set(false) }
    }

    class Builder {
        /** One strategy: frames that come while one is open are dropped (see [offer]). */
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object { const val STRATEGY_KEEP_ONLY_LATEST = 0 }
}
