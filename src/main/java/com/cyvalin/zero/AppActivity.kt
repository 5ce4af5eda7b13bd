package com.cyvalin.zero

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import kotlin.concurrent.thread

/**
 * One Zero surface, shown in its own task window.
 */
class AppActivity : SceneActivity() {

    override lateinit var scene: SceneRenderer
    private var route = ""
    private var appKey = ""

    // The gesture screen last raised inside this window. Persisted when the window stops.
    @Volatile private var lastShown: Gestures.Shown? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent with no acceptable route closes the window before anything is built.
        route = safeRoute(intent)
            ?: run { finish(); return }

        // The task description (Recents label) and window colour are set first.
        val title = (intent.getStringExtra(EXTRA_TITLE)?.trim().orEmpty())
            .ifEmpty { "Zero" }.take(40)
        val icon = intent.getStringExtra(EXTRA_ICON)?.trim().orEmpty()
        val artKey = intent.data?.lastPathSegment ?: "zero"
        appKey = artKey
        describeTask(title, icon, artKey)

        showScene()
        // These placeholder bar colours hold until the scene reports its theme colours.
        applyBars(AppArt.hue(artKey)[2], 0xFFFAFAFA.toInt())

        // This cookie jar is process-wide and is what HttpURLConnection uses. One that is already
        // installed is kept, so its session cookies survive.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
        }

        thread(isDaemon = true, name = "zero-app-boot") {
            try {
                if (!Node.up(this)) {
                    runOnUiThread { scene.showText("Zero", "the node did not answer") }
                    return@thread
                }
                val port = Node.port(this)
                val base = "http://127.0.0.1:$port"
                // Not signed in: hand the app over to the main shell.
                if (!MainActivity.signedIn(this, base)) {
                    runOnUiThread {
                        handToMain(
                            Intent(this, MainActivity::class.java)
                                .putExtra("zero.shortcut.app", artKey)
                        )
                    }
                    return@thread
                }
                runOnUiThread {
                    // base is set before the first load; onNewIntent treats an empty base as "boot
                    // not finished".
                    scene.base = base
                    // Reopen the remembered screen, else the launch route.
                    val resumed = resumeRoute()
                    scene.load(resumed ?: "/$route")
                }
            } catch (e: Throwable) {
                runOnUiThread { scene.showText("Zero", e.stackTraceToString()) }
            }
        }
    }

    /**
     * Sets the Recents label, art and accent colour of this window, then swaps in
     * fresher art once it arrives.
     */
    private fun describeTask(title: String, icon: String, key: String) {
        try {
            val art = AppArt.artBitmap(this, key, icon, 144)
            setTaskDescription(ActivityManager.TaskDescription(title, art, AppArt.accent(key)))

            AppArt.artLater(this, key, 144, false) { seen ->
                try {
                    setTaskDescription(ActivityManager.TaskDescription(title, seen, AppArt.accent(key)))
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {
            /* never let a missing icon break launching the app itself */
        }
    }

    /** Same CLASS for a new route reuses this activity. Reload the requested route. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val r = safeRoute(intent) ?: return
        // The same route that is already showing is not reloaded, so its on-screen state survives.
        if (r == route && ::scene.isInitialized && scene.currentAction() != null) return
        route = r
        // Before boot finishes, only the route is stored; the boot thread reads it when it loads.
        if (::scene.isInitialized && scene.base.isNotEmpty()) scene.load("/$r")
    }

    override fun onSceneLogout() {
        runOnUiThread {
            handToMain(Intent(this, MainActivity::class.java))
        }
    }

    override fun onSceneBridge(verb: String) {
        runOnUiThread {
            val i = Intent(this, MainActivity::class.java)
                .putExtra("zero.bridge", verb)
            handToMain(i)
        }
    }

    override fun pairNative(url: String) = handToMain(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /** Persist the screen on display into this window's own slot. */
    override fun rememberScreen(s: Gestures.Shown) {
        lastShown = s
        Gestures.saveRoute(this, Gestures.appSlot(appKey), s, false)
    }

    /**
     * The saved screen to reopen. Only routes owned by this app, or its own launch
     * route, are returned.
     */
    private fun resumeRoute(): String? {
        if (appKey.isEmpty()) return null
        val route = Gestures.restoreRoute(this, Gestures.appSlot(appKey)) ?: return null
        // this.route is the launch route, because the local route shadows it. A saved route from
        // another app is ignored.
        if (!Gestures.ownedBy(route, appKey) && route != "/" + this.route) return null
        return route
    }

    /**
     * Remember where the user got to before the window goes away.
     *
     * `onStop`, not `onDestroy`: a window in Recents may never be destroyed.
     */
    override fun onStop() {
        super.onStop()
        // Nothing is saved if no gesture screen was ever shown in this window.
        val s = lastShown ?: return
        Gestures.saveRoute(this, Gestures.appSlot(appKey), s, true)
    }

    /**
     * Key events go to the scene's gesture keys first; everything else passes through
     * untouched.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (::scene.isInitialized && scene.dispatchGestureKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onResume() {
        super.onResume()
        PinChain.resume(this)
        HomeMirror.sync(this)
    }

    /**
     * A mounted Gesture runs its back verbs instead of finishing the task.
     */
    override fun onBackPressed() {
        if (::scene.isInitialized && scene.goBack()) return
        super.onBackPressed()
    }

    /** The route to show: a declared app route, else the route for the shortcut's app. */
    private fun safeRoute(i: Intent?): String? {
        val spec = ShellSpec.current(this)
        val r = i?.getStringExtra(EXTRA_ROUTE)?.trim().orEmpty()
        // A declared app route is used as given. Otherwise the shortcut's app key maps to its
        // launch route, or to null if the key is unknown.
        if (spec.appRoute(r)) return r
        return spec.appLaunch(i?.getStringExtra("zero.shortcut.app")?.trim().orEmpty())
    }

    private fun handToMain(i: Intent) {
        // finish() runs even when the start fails, so this window always closes.
        try { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
        finish()
    }

    /**
     * A Zero page asked for a WEBSITE.
     *
     * Two cases. An internal URL (no host, 127.0.0.1 or localhost) is raised as a route
     * in the main shell, never handed to a browser. Anything else is external and opens
     * in whatever handles it.
     */
    override fun openWebsite(url: String) {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        val host = uri.host
        if (host == null || host == "127.0.0.1" || host == "localhost") {
            val path = (uri.encodedPath ?: "/") + (uri.encodedQuery?.let { "?$it" } ?: "")
            MainActivity.raiseWithRoute(this, path)
            return
        }
        try { startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (_: Throwable) {}
    }

    companion object {
        // The app's kind and key travel in the intent's data as well as in extras, so
        // shortcuts for different apps open as different documents.
        const val EXTRA_ROUTE = "zero.app.route"
        const val EXTRA_TITLE = "zero.app.title"
        const val EXTRA_ICON = "zero.app.icon"

        /** The intent that opens one app in its own window. */
        fun intentFor(
            ctx: Context,
            key: String,
            kind: String,
            title: String,
            icon: String,
            route: String
        ): Intent = Intent(ctx, AppActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            // Distinct data per app makes NEW_DOCUMENT open a separate task for each app.
            // SINGLE_TOP sends a repeat launch to onNewIntent.
            data = Uri.parse("zero://$kind/$key")
            putExtra(EXTRA_ROUTE, route)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_ICON, icon)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
    }
}
