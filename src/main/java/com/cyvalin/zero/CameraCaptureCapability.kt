/*
 * Builds a camera screen in the shared column layout and drives CameraX from it. run hands start
 * to gate along with the camera permission. start lays out a square preview, a hint label and two
 * buttons, then waits for the camera provider on the main thread. Once the provider arrives, bind
 * attaches preview and capture to the activity lifecycle. Flip rebinds with the other lens, and
 * the action button calls shoot, either at once or after a countdown. Capture callbacks arrive on
 * a single-thread executor and switch to the UI thread before they touch views.
 */
package com.cyvalin.zero

import android.Manifest
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import java.io.File
import java.util.concurrent.Executors

/**
 * Camera capture with CameraX. Props: result (navigation target for the captured
 * file), mode (photo / timed), torch, seconds, facing, guide (hint text). When a
 * `result` target is set the captured JPEG path is passed to it as `value`.
 */
class CameraCaptureCapability : MedCaptureBase() {
    override fun run(ctx: NativeBridge.Ctx) = gate(ctx, Manifest.permission.CAMERA, "Camera") { start(ctx) }

    private fun start(ctx: NativeBridge.Ctx) {
        val act = ctx.activity
        val result = ctx.prop("result")
        val mode = ctx.prop("mode").ifEmpty { "photo" }
        val torchOn = ctx.prop("torch") == "1"
        // A missing or non-numeric value becomes 0, which makes timed mode capture at once with no
        // countdown.
        val seconds = ctx.prop("seconds").toIntOrNull() ?: 0
        val guideTarget = ctx.prop("guide")
        // This is a var because Flip toggles it, and bind reads its current value on every rebind.
        var facing = if (ctx.prop("facing") == "front") CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA

        val col = column(ctx)
        val preview = PreviewView(act)
        // The preview height equals the screen width, so a 1080 px wide screen gets a 1080 x 1080
        // preview.
        val h = act.resources.displayMetrics.widthPixels
        col.addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
        val hint = label(ctx, guideTarget.ifEmpty { "Frame the area, hold steady, then capture." })
        col.addView(hint)
        val bar = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        val flipBtn = button(ctx, "Flip"); val actBtn = button(ctx, if (mode == "timed") "Start" else "Capture")
        bar.addView(flipBtn); bar.addView(actBtn); col.addView(bar)
        fill(ctx, col)

        // This thread receives the capture callbacks. It is shut down when the column detaches or
        // after an image is saved.
        val exec = Executors.newSingleThreadExecutor()
        val imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
        var cam: Camera? = null
        val future = ProcessCameraProvider.getInstance(act)
        future.addListener({
            // If the provider cannot be obtained, only a message is shown: nothing is bound and
            // the buttons get no listeners.
            val provider = runCatching { future.get() }.getOrElse {
                message(ctx, "Camera unavailable on this device."); return@addListener
            }
            // unbindAll runs first, so rebinding after Flip replaces the previous lens. A new
            // Preview is built on each call, while the same imageCapture is reused. On failure,
            // return leaves bind only, so the torch step is skipped.
            fun bind() {
                val pv = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                runCatching {
                    provider.unbindAll()
                    cam = provider.bindToLifecycle(act, facing, pv, imageCapture)
                }.onFailure { message(ctx, "Camera unavailable on this device."); return }
                // The torch is switched on only when requested and the bound camera reports a
                // flash unit, checked again for each camera bound.
                if (torchOn && cam?.cameraInfo?.hasFlashUnit() == true) cam?.cameraControl?.enableTorch(true)
            }
            bind()
            // Leaving the screen lets the camera and the capture thread go, whether or not a
            // capture succeeded.
            col.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) { runCatching { provider.unbindAll() }; exec.shutdown() }
            })

            fun shoot() {
                // Both buttons stay disabled while a capture is pending. Only onError turns them
                // back on; after a success, the screen is expected to navigate away.
                actBtn.isEnabled = false; flipBtn.isEnabled = false; actBtn.text = "Capturing…"
                // Each capture writes a new JPEG in capDir, named after the current time in
                // milliseconds.
                val out = File(capDir(ctx), "cap_${System.currentTimeMillis()}.jpg")
                imageCapture.takePicture(ImageCapture.OutputFileOptions.Builder(out).build(), exec,
                    object : ImageCapture.OnImageSavedCallback {
                        override fun onImageSaved(r: ImageCapture.OutputFileResults) {
                            act.runOnUiThread {
                                runCatching { provider.unbindAll() }
                                runCatching { exec.shutdown() }
                                // The absolute path goes through enc and is appended as the value
                                // query. With an empty result the file is still saved, but no
                                // navigation happens.
                                if (result.isNotEmpty()) ctx.nav.invoke(result + "?value=" + enc(out.absolutePath))
                            }
                        }
                        override fun onError(e: ImageCaptureException) {
                            act.runOnUiThread {
                                actBtn.isEnabled = true; flipBtn.isEnabled = true
                                actBtn.text = if (mode == "timed") "Start" else "Capture"
                                hint.text = "Capture failed — try again."
                            }
                        }
                    })
            }

            flipBtn.setOnClickListener {
                facing = if (facing == CameraSelector.DEFAULT_BACK_CAMERA) CameraSelector.DEFAULT_FRONT_CAMERA
                         else CameraSelector.DEFAULT_BACK_CAMERA
                bind()
            }
            actBtn.setOnClickListener {
                // Timed mode with seconds of 0 or less falls through to an immediate shoot.
                if (mode == "timed" && seconds > 0) {
                    actBtn.isEnabled = false; flipBtn.isEnabled = false
                    val handler = android.os.Handler(android.os.Looper.getMainLooper())
                    var remain = seconds
                    // The countdown ticks once per second, then shoots. With seconds = 3 it shows
                    // 3, 2, 1 and captures about 3 s after the tap, unless the screen was left.
                    handler.post(object : Runnable {
                        override fun run() {
                            if (remain > 0) {
                                // Any guide text stays above the countdown line; for example, with
                                // seconds = 2 the line reads "capturing in 2…", then "1…".
                                hint.text = (if (guideTarget.isNotEmpty()) "$guideTarget\n" else "") + "Hold still — capturing in $remain…"
                                remain--; handler.postDelayed(this, 1000)
                            } else if (col.isAttachedToWindow) shoot()
                        }
                    })
                } else shoot()
            }
        }, androidx.core.content.ContextCompat.getMainExecutor(act))
    }
}
