// A plain stand-in for the camera device and CameraX (androidx.camera is not served by the
// registry), not the real library: only the classes and members Zero calls, in CameraX's names.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** Binds use cases to the process's camera for as long as a lifecycle owner lives. */
class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera =
        throw IllegalStateException("No camera")

    fun unbind(vararg useCases: UseCase) {}

    fun unbindAll() {}

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
