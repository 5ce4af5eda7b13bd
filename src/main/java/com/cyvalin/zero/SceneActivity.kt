package com.cyvalin.zero

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import kotlin.concurrent.thread

/**
 * A window that shows the engine's scenes: the permission and result launchers and the native
 * bridge its pages use, and the hooks it installs on its renderer. AppActivity and MainActivity
 * are both one; each says what logout, bridge verbs, websites and shown screens mean to it.
 */
abstract class SceneActivity : ComponentActivity() {

    internal abstract var scene: SceneRenderer

    private var permCb: ((Boolean) -> Unit)? = null
    private var multiPermCb: ((Map<String, Boolean>) -> Unit)? = null
    private var resultCb: ((Int, Intent?) -> Unit)? = null
    /**
     * The callback is cleared before it is invoked, so a new request made from inside the callback
     * can register its own callback without it being wiped. The same applies to the two launchers
     * below.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok -> val cb = permCb; permCb = null; cb?.invoke(ok) }
    private val multiPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted -> val cb = multiPermCb; multiPermCb = null; cb?.invoke(granted) }
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res -> val cb = resultCb; resultCb = null; cb?.invoke(res.resultCode, res.data) }

    /** Capability dispatcher for the natives run in this window. */
    internal val nativeBridge: NativeBridge by lazy {
        NativeBridge(
            this,
            { perm, cb -> permCb = cb; permLauncher.launch(perm) },
            { perms, cb ->
                if (perms.isEmpty()) cb(emptyMap())
                else {
                    multiPermCb = cb
                    // If the launch throws, the pending callback is dropped and answered with an
                    // empty map, so the caller is never left waiting.
                    runCatching { multiPermLauncher.launch(perms) }.onFailure {
                        multiPermCb = null
                        cb(emptyMap())
                    }
                }
            },
            { url -> runOnUiThread { openWebsite(url) } },
            { intent, cb ->
                resultCb = cb
                // Only one result callback is held at a time; a second launch before the first
                // returns replaces it.
                resultLauncher.launch(intent)
            },
            { action, form, done -> postForm(action, form, done) },
            { url -> pairNative(url) },
        )
    }

    /** Builds the renderer with its hooks and makes it the window's content. */
    protected fun showScene() {
        scene = SceneRenderer(this)
        scene.setOnThemeColors { status, nav ->
            runOnUiThread { applyBars(status, nav) }
        }
        scene.setOnOpenWebsite { url -> runOnUiThread { openWebsite(url) } }
        scene.setOnNative { cap, node, host ->
            nativeBridge.run(cap, node, host, scene.base) { res ->
                runOnUiThread { scene.navigate(res, "get") }
            }
        }
        scene.setRequestDictationMic(nativeBridge::requestDictationMic)
        scene.setOnOneShot { node, then ->
            nativeBridge.runOneShot(node) { res ->
                runOnUiThread {
                    if (then != null) then.invoke(res) else scene.navigate(res, "get")
                }
            }
        }
        scene.setOnLogout { onSceneLogout() }
        scene.setOnBridge { verb, _ -> onSceneBridge(verb) }
        scene.setOnShown { s -> rememberScreen(s) }
        scene.setOnDownload { d -> nativeBridge.saveDownload(d) }

        setContentView(
            FrameLayout(this).apply {
                addView(
                    scene.root,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                    ),
                )
            },
        )
    }

    protected abstract fun onSceneLogout()
    protected abstract fun onSceneBridge(verb: String)
    protected abstract fun rememberScreen(s: Gestures.Shown)
    protected abstract fun openWebsite(url: String)
    /** A scanned claim link for the main shell. */
    protected abstract fun pairNative(url: String)

    /** POST a native's form to this node off the UI thread, the cookie jar carrying our
     *  session. Only same-node paths are accepted. */
    private fun postForm(action: String, form: Map<String, String>, done: (Boolean, String) -> Unit) {
        // Only a rooted path is accepted; a leading "//" would read as a host in URL terms.
        if (!action.startsWith("/") || action.startsWith("//")) {
            runOnUiThread { done(false, "invalid same-node action") }
            return
        }
        thread(isDaemon = true, name = "zero-app-post") {
            // Any failure, including a bad port or timeout, gives a null reply. That reply is
            // reported as false with an empty message.
            val reply = runCatching { MainActivity.httpPostForm("http://127.0.0.1:${Node.port(this)}$action", form) }.getOrNull()
            val ok = reply != null && reply.first in 200..299
            runOnUiThread { done(ok, reply?.second ?: "") }
        }
    }

    // Colour both system bars, with contrast-aware icons.
    protected fun applyBars(statusColor: Int, navColor: Int) {
        window.statusBarColor = statusColor
        window.navigationBarColor = navColor
        val decor = window.decorView
        var v = decor.systemUiVisibility
        v = if (isLight(statusColor))
            v or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else
            v and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        v = if (isLight(navColor))
            v or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        else
            v and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        decor.systemUiVisibility = v
    }

    private fun isLight(c: Int): Boolean {
        // Rec. 601 luma weights. For 0xFFFAFAFA the luma is 250, which is above 150, so the bar
        // takes dark icons.
        val luma = 0.299 * ((c shr 16) and 0xFF) +
            0.587 * ((c shr 8) and 0xFF) +
            0.114 * (c and 0xFF)
        return luma > 150
    }
}
