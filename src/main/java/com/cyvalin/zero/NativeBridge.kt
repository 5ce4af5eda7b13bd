package com.cyvalin.zero

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import org.json.JSONObject

/**
 * The native-capability seam: maps capability names to their native implementations and runs them.
 */
class NativeBridge(
    private val activity: ComponentActivity,
    private val requestPermission: (String, (Boolean) -> Unit) -> Unit,
    private val requestPermissions: (Array<String>, (Map<String, Boolean>) -> Unit) -> Unit,
    private val openWebsite: (String) -> Unit,
    private val launchForResult: (Intent, (Int, Intent?) -> Unit) -> Unit,
    private val postForm: (String, Map<String, String>, (ok: Boolean, body: String) -> Unit) -> Unit,
    private val pairNative: (String) -> Unit,
) {
    /**
     * Keys are the capability names looked up by has and run. "camera.upi_qr" uses the same class
     * as "camera.qr", constructed with true.
     */
    private val caps: Map<String, Capability> = mapOf(
        "camera.qr" to QrScanCapability(),
        "camera.upi_qr" to QrScanCapability(true),
        "files.pdf" to FilesPdfCapability(),
        "app.list" to AppListCapability(),
        "camera.capture" to CameraCaptureCapability(),
        "mic.capture" to MicCaptureCapability(),
        "sensor.motion" to MotionCaptureCapability(),
        "geo.track" to RoadTelemetryCapability(),
        "print.sheet" to PrintSheetCapability(),
    )

    fun has(cap: String): Boolean = caps.containsKey(cap)

    /** Runs a capability node; returns false if it is not handled here. */
    fun run(
        cap: String,
        node: JSONObject,
        host: FrameLayout,
        baseUrl: String = "",
        nav: (String) -> Unit,
    ): Boolean {
        // An unknown name returns false without building a Ctx.
        val c = caps[cap] ?: return false
        // Only exceptions thrown while c.run executes are caught. Failures inside callbacks it
        // schedules for later never reach this catch. Views it added before throwing are removed,
        // so the caller's fallback does not show over them.
        return try {
            c.run(
                Ctx(
                    activity, node, host, requestPermission, openWebsite, pairNative,
                    postForm, nav, baseUrl
                )
            )
            // True means run returned without throwing, not that the capability's work has
            // finished.
            true
        } catch (e: Throwable) {
            // A failing capability is logged and reported as not handled.
            Log.w("zero", "capability $cap failed", e)
            host.removeAllViews()
            false
        }
    }

    fun interface Capability {
        fun run(ctx: Ctx)
    }

    class Ctx(
        val activity: ComponentActivity,
        val node: JSONObject,
        val host: FrameLayout,
        val requestPermission: (String, (Boolean) -> Unit) -> Unit,
        val openWebsite: (String) -> Unit,
        val pairNative: (String) -> Unit,
        val postForm: (String, Map<String, String>, (ok: Boolean, body: String) -> Unit) -> Unit,
        val nav: (String) -> Unit,
        /** Base URL passed in by the caller of run. */
        val baseUrl: String = "",
    ) {
        /**
         * A missing "props" object or missing key gives "", so callers test for empty rather than
         * null.
         */
        fun prop(key: String): String = node.optJSONObject("props")?.optString(key, "") ?: ""
    }

    // --- one-shot native helper, created on first use ---
    private val oneShot: NativeOneShot by lazy {
        // Built lazily, so NativeOneShot exists only after the first openedFile, saveDownload or
        // runOneShot call.
        NativeOneShot(activity, requestPermission, launchForResult, requestPermissions)
    }

    /** Maps a picked document Uri to the string the web view loads. */
    fun openedFile(uri: Uri): String? = oneShot.openedFile(uri)

    /** Hands a completed download to the one-shot helper to save. */
    internal fun saveDownload(download: SceneDownload.Ready) = oneShot.saveDownload(download)

    /** Reports true to grant when the mic is already permitted, otherwise asks for RECORD_AUDIO
     *  and passes the user's decision to grant. */
    internal fun requestDictationMic(grant: (Boolean) -> Unit) {
        // When the permission is already held, grant runs synchronously and no prompt appears.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            grant(true)
        } else {
            requestPermission(Manifest.permission.RECORD_AUDIO, grant)
        }
    }

    /** Runs a one-shot node; false = not handled here. */
    fun runOneShot(node: JSONObject, nav: (String) -> Unit): Boolean = oneShot.run(node, nav)
}
