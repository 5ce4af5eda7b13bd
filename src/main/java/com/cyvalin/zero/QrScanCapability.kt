package com.cyvalin.zero

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Camera QR scanner. Shows a live preview and routes whatever it decodes by content:
 *   - a phone-link claim QR         -> native pairing
 *   - other claim or http(s) URLs   -> the system browser
 *   - anything else (text / a code) -> the scan route to lookup/claim
 *
 * With [upiOnly], only a UPI pay URI is accepted and handed to the UPI result route.
 *
 * `prop("result")` is the scan route the decoded text is handed to
 * (`<result>?code=<text>`). When `prop("p1")` is "all", URLs go to that route too
 * instead of the browser.
 */
class QrScanCapability(private val upiOnly: Boolean = false) : NativeBridge.Capability {

    override fun run(ctx: NativeBridge.Ctx) {
        val granted =
            ContextCompat.checkSelfPermission(ctx.activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        // The camera starts only once permission is granted, either now or from the callback.
        if (granted) start(ctx) else {
            // Show the prompt now: the permission callback only arrives after the
            // user answers the system dialog.
            needCamera(ctx)
            ctx.requestPermission(Manifest.permission.CAMERA) { ok ->
                if (ok) start(ctx) else needCamera(ctx)
            }
        }
    }

    /** Host content while camera permission is missing, with a button to the app's settings. */
    private fun needCamera(ctx: NativeBridge.Ctx) {
        val res = ctx.activity.resources
        val d = res.displayMetrics.density
        // Converts 24dp to pixels; at a density of 2.0 this is 48px.
        val pad = (24 * d).toInt()
        val wrap = LinearLayout(ctx.activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            addView(TextView(ctx.activity).apply {
                text =
                    "Camera access is off.\n\nZero needs the camera to scan " +
                    "${if (upiOnly) "a UPI payment QR" else "the sign-in code"}. " +
                    "Turn it on, then come back and tap Scan again."
                setTextColor(0xFF33425A.toInt())
                gravity = Gravity.CENTER
                textSize = 15f
            })
            addView(Button(ctx.activity).apply {
                text = "Enable camera"
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = (18 * d).toInt() }
                setOnClickListener {
                    // Swallows the failure if no settings screen can be opened, so the button does
                    // nothing.
                    runCatching {
                        ctx.activity.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", ctx.activity.packageName, null),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
            })
        }
        ctx.host.removeAllViews()
        ctx.host.addView(wrap, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
    }

    /** Short muted status inside the host. */
    private fun message(ctx: NativeBridge.Ctx, text: String) {
        ctx.host.removeAllViews()
        ctx.host.addView(
            TextView(ctx.activity).apply {
                this.text = text
                setTextColor(Color.GRAY)
                gravity = Gravity.CENTER
                val p = (24 * ctx.activity.resources.displayMetrics.density).toInt()
                setPadding(p, p, p, p)
            },
            FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )
    }

    private fun start(ctx: NativeBridge.Ctx) {
        // The UPI scanner waits until the host is attached to a window before
        // starting the camera.
        if (upiOnly && !ctx.host.isAttachedToWindow) {
            ctx.host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Unregisters first so the restart runs only once, on the first attach.
                    v.removeOnAttachStateChangeListener(this)
                    start(ctx)
                }
                override fun onViewDetachedFromWindow(v: View) {}
            })
            return
        }
        val activity = ctx.activity
        // Preview height follows the screen width.
        val size = activity.resources.displayMetrics.widthPixels
        val previewView = PreviewView(activity)
        ctx.host.removeAllViews()
        // Example: at a width of 1080px the UPI preview is 864px tall and the frame is 648px
        // square; otherwise the preview is 1080px square.
        ctx.host.addView(previewView, FrameLayout.LayoutParams(MATCH_PARENT, if (upiOnly) size * 4 / 5 else size))

        // UPI scanner: a square frame centred in the preview to aim the QR at.
        if (upiOnly) {
            // COMPATIBLE renders the preview through a TextureView.
            previewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            val dp = activity.resources.displayMetrics.density
            val frame = size * 3 / 5
            val overlay = View(activity).apply {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                background = GradientDrawable().apply {
                    setColor(Color.TRANSPARENT)
                    setStroke((2 * dp).toInt(), Color.WHITE)
                    cornerRadius = 24 * dp
                }
            }
            ctx.host.addView(overlay, FrameLayout.LayoutParams(frame, frame, Gravity.CENTER))
        }

        val result = ctx.prop("result")
        // Makes sure only the first decoded frame is routed; it is also set on detach to stop
        // decoding.
        val handled = AtomicBoolean(false)

        // Every exit path shuts this executor down: success, provider failure, bind failure and
        // detach.
        val executor = Executors.newSingleThreadExecutor()
        val formats = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))
        // The reader is used only on the analyzer thread and is reset after each frame.
        val reader = MultiFormatReader()

        val providerFuture = ProcessCameraProvider.getInstance(activity)
        providerFuture.addListener({
            // The UPI preview may have left the window before the provider arrived.
            if (upiOnly && !previewView.isAttachedToWindow) {
                executor.shutdown(); return@addListener
            }
            val provider: ProcessCameraProvider = try {
                providerFuture.get()
            } catch (t: Throwable) {
                executor.shutdown()
                message(ctx, "Camera unavailable on this device. Paste a code instead.")
                return@addListener
            }

            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            // Frames that arrive while a decode is running are dropped instead of queued.
            val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            analysis.setAnalyzer(executor, ImageAnalysis.Analyzer { frame ->
                if (!handled.get()) {
                    val text = decode(frame, reader, formats)
                    // compareAndSet picks a single winner if a later frame also decodes before
                    // handled is seen.
                    if (text != null && handled.compareAndSet(false, true)) {
                        activity.runOnUiThread {
                            runCatching { provider.unbindAll() }
                            executor.shutdown()
                            if (!upiOnly || previewView.isAttachedToWindow) route(ctx, text.trim(), result)
                        }
                    }
                }
                // Every frame must be closed, decoded or not, or the analyzer stops getting new
                // frames.
                frame.close()
            })

            try {
                // Releases any use cases bound earlier to this lifecycle before this scanner binds
                // its own.
                provider.unbindAll()
                provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (t: Throwable) {
                executor.shutdown()
                message(ctx, "Camera unavailable on this device. Paste a code instead.")
            }
            // Either scanner holds the camera only while its preview is attached.
            previewView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) {
                    handled.set(true)
                    analysis.clearAnalyzer()
                    // Unbinds only this scanner's use cases, not everything bound to the
                    // provider.
                    provider.unbind(preview, analysis)
                    executor.shutdown()
                }
            })
        }, ContextCompat.getMainExecutor(activity))
    }

    private fun decode(frame: ImageProxy, reader: MultiFormatReader, hints: Map<DecodeHintType, Any>): String? {
        // In the default YUV_420_888 format the first plane holds luminance, which is all the
        // decoder needs.
        val plane = frame.planes.firstOrNull() ?: return null
        val buffer = plane.buffer
        val data = ByteArray(buffer.remaining())
        buffer.get(data)
        // rowStride can exceed width (row padding); the luminance source describes the real
        // buffer as {width=rowStride, height, left=0, top=0, dataW=min(width,rowStride), dataH=height}.
        val rowStride = plane.rowStride
        // Example: with a width of 640 and a rowStride of 704, the source is 704 wide and cropped
        // to 640.
        val dataW = minOf(frame.width, rowStride)
        return try {
            val source = PlanarYUVLuminanceSource(
                data, rowStride, frame.height, 0, 0, dataW, frame.height, false,
            )
            // When no QR code is found the reader throws, and that frame yields null.
            reader.decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (e: Exception) {
            null
        } finally {
            reader.reset()
        }
    }

    private fun route(ctx: NativeBridge.Ctx, value: String, result: String) {
        // UPI scanner: the only scannable payload is the merchant's UPI pay URI.
        // Validate the length, the prefix and the absence of control characters before navigating; anything else is rejected with a host-visible message.
        if (upiOnly) {
            val upi = value.length <= 2048 && value.startsWith("upi://pay?") &&
                value.none { Character.isISOControl(it) }
            if (upi) {
                // URLEncoder form-encodes the value, so spaces become '+'.
                ctx.nav("/upi/scanresult?code=" + enc(value))
            } else {
                message(ctx, "This isn\u2019t a UPI payment QR. Go back to scan again, or pay by UPI ID.")
            }
            return
        }
        // An empty decode is ignored and the host is left as it is.
        if (value.isEmpty()) return
        // Match the claim URL by its shape, not by its host.
        val looksClaim = value.contains("/trust/claim") && value.contains("k=")
        if (looksClaim) { ctx.pairNative(value); return }
        // The secondary pair QR (phone/key) is a "sign in here" code and must reach the scan route.
        val isUrl = value.startsWith("http://") || value.startsWith("https://")
        val signInHere = value.contains("phone=") && value.contains("&key=")
        // Unless p1 is "all", other claim paths and website links open in the browser.
        if (ctx.prop("p1") != "all" && (value.contains("/trust/claim") || (isUrl && !signInHere))) {
            ctx.openWebsite(value)
            return
        }
        // With no result route configured, a decoded code is dropped.
        if (result.isNotEmpty()) ctx.nav(result + "?code=" + enc(value))
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
