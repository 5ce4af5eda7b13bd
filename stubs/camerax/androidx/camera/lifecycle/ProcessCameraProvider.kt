// A plain stand-in for the camera device and CameraX (androidx.camera is not served by the
// registry), not the real library: only the classes and members Zero calls, in CameraX's names.
package androidx.camera.lifecycle

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraDevice
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.Frame
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Binds use cases to the process's camera (see [CameraDevice]) until they are unbound or their
 * lifecycle owner is destroyed. While bound, ten times a second, previews are shown each new
 * frame and analyzers are handed the current one.
 */
class ProcessCameraProvider private constructor() {
    private val bound = CopyOnWriteArrayList<UseCase>()
    @Volatile private var shown: Frame? = null

    init {
        Executors.newSingleThreadScheduledExecutor { Thread(it, "camera").apply { isDaemon = true } }
            .scheduleWithFixedDelay({ runCatching { tick() } }, 0, 100, TimeUnit.MILLISECONDS)
    }

    private fun tick() {
        val frame = CameraDevice.frame() ?: return
        val fresh = frame !== shown
        shown = frame
        for (u in bound) when (u) {
            is Preview -> u.surfaceProvider?.takeIf { fresh }?.let { p -> frame.bitmap().let { b -> Handler(Looper.getMainLooper()).post { p.show(b) } } }
            is ImageAnalysis -> u.offer(frame)
        }
    }

    /** Binds [useCases] to the camera [selector] names; throws when the device has no camera. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        requireNotNull(CameraDevice.frame()) { "No camera: ${CameraDevice.SETTING} names no picture" }
        useCases.forEach { it.bound = true }
        bound.addAll(useCases)
        shown = null
        owner.lifecycle.addObserver(LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_DESTROY) unbind(*useCases) })
        val back = selector == CameraSelector.DEFAULT_BACK_CAMERA
        return object : Camera, CameraInfo, CameraControl {
            override val cameraInfo get() = this
            override val cameraControl get() = this
            override fun hasFlashUnit() = back
            // A picture needs no light.
            override fun enableTorch(on: Boolean) {}
        }
    }

    fun unbind(vararg useCases: UseCase) {
        useCases.forEach { it.bound = false }
        bound.removeAll(useCases.toSet())
    }

    fun unbindAll() = unbind(*bound.toTypedArray())

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
