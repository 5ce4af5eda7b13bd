// A plain stand-in for the camera device and CameraX (androidx.camera is not served by the
// registry), not the real library: only the classes and members Zero calls, in CameraX's names.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

/** Shows a bound preview's frames. */
class PreviewView(context: Context) : FrameLayout(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    var implementationMode = ImplementationMode.PERFORMANCE

    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }.also { addView(it) }

    val surfaceProvider = Preview.SurfaceProvider { frame -> image.setImageBitmap(frame) }
}
