package com.cyvalin.zero

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.concurrent.thread

/**
 * The main shell: brings the node up, signs in to it and shows its scenes, starting at the
 * start route. HomeActivity is the same shell as the Android home screen.
 */
open class MainActivity : SceneActivity() {

    override lateinit var scene: SceneRenderer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        live = this
        showScene()
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
        }
        boot()
    }

    /** Node up off the main thread, then sign-in, then the intent's route or the start route. */
    private fun boot() {
        // Opening Zero from the launcher is the user asking to be signed in again.
        if (intent?.action == Intent.ACTION_MAIN) {
            getSharedPreferences("zero", MODE_PRIVATE).edit().remove("signed_out").apply()
        }
        // The node service keeps the node up, with its notices, maintenance and commands.
        ContextCompat.startForegroundService(this, Intent(this, MeshService::class.java))
        thread(isDaemon = true, name = "zero-main-boot") {
            try {
                if (!Node.up(this)) {
                    runOnUiThread { scene.showText("Zero", "the node did not answer") }
                    return@thread
                }
                val base = "http://127.0.0.1:${Node.port(this)}"
                if (!signedIn(this, base)) {
                    runOnUiThread { scene.showText("Zero", "Not signed in to this node.") }
                    return@thread
                }
                runOnUiThread {
                    scene.base = base
                    scene.load(routeOf(intent) ?: ("/" + Node.start(this)))
                }
            } catch (e: Throwable) {
                runOnUiThread { scene.showText("Zero", e.stackTraceToString()) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // The launcher intent to a shell that is not signed in does what a cold start does.
        if (intent.action == Intent.ACTION_MAIN && scene.base.isEmpty()) return boot()
        // Before boot finishes, the boot thread reads the intent when it loads.
        if (scene.base.isEmpty()) return
        routeOf(intent)?.let { scene.load(it) }
    }

    /** The route an intent asks for: a raised route, an app shortcut's launch route, a bridge verb
     *  that is a local route, or the path a viewed link names; null for a plain open. */
    private fun routeOf(i: Intent?): String? {
        i ?: return null
        i.getStringExtra(EXTRA_ROUTE)?.let { return it }
        i.getStringExtra("zero.shortcut.app")?.let { return ShellSpec.current(this).appLaunch(it.trim()) }
        i.getStringExtra("zero.bridge")?.let { return bridgeRoute(it) }
        if (i.action == Intent.ACTION_VIEW) i.data?.let { return pathOf(it) }
        // A tapped notice opens its link and drops its notification.
        if (i.action == "com.cyvalin.zero.NOTICE") {
            getSystemService(NotificationManager::class.java)?.cancel(i.getIntExtra(NoticeWatcher.EXTRA_CANCEL_ID, 0))
            return i.getStringExtra(NoticeWatcher.EXTRA_LINK)
        }
        return null
    }

    private fun pathOf(uri: Uri): String = (uri.encodedPath ?: "/") + (uri.encodedQuery?.let { "?$it" } ?: "")

    /** A bridge verb that is a local route is raised; any other is logged and left. */
    private fun bridgeRoute(verb: String): String? {
        if (ShellSpec.local(verb)) return verb
        Log.i("zero", "bridge verb left: ${verb.take(80)}")
        return null
    }

    override fun onSceneBridge(verb: String) = runOnUiThread { bridgeRoute(verb)?.let { scene.load(it) } }

    override fun onSceneLogout() = runOnUiThread { signOut() }

    override fun rememberScreen(s: Gestures.Shown) = Gestures.saveRoute(this, Gestures.MAIN, s, false)

    /** An internal website loads in place; any other opens in whatever handles it. */
    override fun openWebsite(url: String) {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        if (uri.host == null || uri.host == "127.0.0.1" || uri.host == "localhost") return scene.load(pathOf(uri))
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /** A claim link goes to the node by the path it names. */
    override fun pairNative(url: String) = scene.load(pathOf(Uri.parse(url)))

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (callHost.offerReturnToCall(event)) return true
        if (::scene.isInitialized && scene.dispatchGestureKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (scene.goBack()) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    /** Signs out: the key no longer signs in, the session cookies go and the trail is forgotten. */
    private fun signOut() {
        getSharedPreferences("zero", MODE_PRIVATE).edit().putBoolean("signed_out", true).commit()
        (CookieHandler.getDefault() as? CookieManager)?.cookieStore?.removeAll()
        runCatching { android.webkit.CookieManager.getInstance().removeAllCookies(null) }
        Gestures.forget(this)
        scene.base = ""
        scene.showText("Zero", "Signed out.")
    }

    override fun onDestroy() {
        if (live === this) live = null
        closeCalls()
        super.onDestroy()
    }

    // ---- calls ----

    /** What CallHost asks of the shell: a Context for its views, permissions, the chrome over
     *  the page, and the picture-in-picture window with its mute and end actions. */
    private val calls = object : ContextWrapper(this), CallHostProvider {
        override val callHost: CallHost get() = this@MainActivity.callHost
        override fun callChromeHost(): FrameLayout = findViewById<FrameLayout>(android.R.id.content)!!
        override fun requestCallPerms(wantVideo: Boolean, grant: (Boolean) -> Unit) =
            askCallPerms(if (wantVideo) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                else arrayOf(Manifest.permission.RECORD_AUDIO), grant)
        override fun requestCallPreviewPerm(grant: (Boolean) -> Unit) = askCallPerms(arrayOf(Manifest.permission.CAMERA), grant)
        override fun hasPipFeature() = packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        override fun enterCallPip(ratio: Rational): Boolean = hasPipFeature() &&
            runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(ratio).setActions(pipActions).build()) }
                .getOrDefault(false)
        override fun updateCallPip(spec: CallPip) {
            pipActions = buildList {
                spec.muted?.let { add(pipButton("mute", if (it) "Unmute" else "Mute", android.R.drawable.ic_lock_silent_mode)) }
                if (spec.canEnd) add(pipButton("end", "End call", android.R.drawable.ic_menu_close_clear_cancel))
            }
            runCatching {
                setPictureInPictureParams(PictureInPictureParams.Builder().setAspectRatio(spec.ratio)
                    .setSourceRectHint(spec.source).setActions(pipActions).build())
            }
        }
        override fun closeCallPip() {
            moveTaskToBack(false)
        }
        override fun callControl(path: String, done: () -> Unit) {
            thread(isDaemon = true, name = "zero-call-control") {
                PersonalNodeHttp.call(this@MainActivity, path)
                runOnUiThread(done)
            }
        }
    }

    /** Calls on the pages of this shell. */
    internal val callHost: CallHost = CallHost(calls)

    /** A shell for the camera-only permission of a call's self-preview. */
    internal val callPreviewPerm: ((Boolean) -> Unit) -> Unit = CallPreviewPermRef(calls)

    @Volatile private var resumed = false
    private var pipActions = emptyList<RemoteAction>()
    private var pipReceiver: BroadcastReceiver? = null
    private val permWaiters = ArrayDeque<Pair<Array<String>, (Boolean) -> Unit>>()
    private val callPerms: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val (perms, grant) = permWaiters.removeFirstOrNull() ?: return@registerForActivityResult
        // The next request goes out first, so one that this answer makes asks again waits its turn.
        permWaiters.firstOrNull()?.let { callPerms.launch(it.first) }
        grant(perms.all { granted[it] == true })
    }

    /** Call permission requests go one at a time, each answered with its own permissions; one
     *  whose permissions are all held is answered at once. */
    private fun askCallPerms(perms: Array<String>, grant: (Boolean) -> Unit) {
        if (perms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) return grant(true)
        permWaiters.addLast(perms to grant)
        if (permWaiters.size == 1) callPerms.launch(perms)
    }

    /** A picture-in-picture button; its broadcast comes back to [CallHost.pipAction]. */
    private fun pipButton(op: String, title: String, icon: Int): RemoteAction {
        if (pipReceiver == null) {
            pipReceiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) = callHost.pipAction(i.getStringExtra("op").orEmpty())
            }.also { ContextCompat.registerReceiver(this, it, IntentFilter(PIP_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED) }
        }
        val intent = Intent(PIP_ACTION).setPackage(packageName).putExtra("op", op)
        return RemoteAction(Icon.createWithResource(this, icon), title, title,
            PendingIntent.getBroadcast(this, op.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }

    private fun closeCalls() {
        if (isFinishing) callHost.teardownAll()
        pipReceiver?.let { runCatching { unregisterReceiver(it) } }
        pipReceiver = null
    }

    /** True while this shell is resumed; read from any thread. */
    fun uiUsable(): Boolean = resumed

    /** A call rings: its page shows here and the window comes forward. */
    fun showIncomingCall(link: String) {
        startActivity(Intent(this, javaClass).putExtra(EXTRA_ROUTE, link).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        PinChain.resume(this)
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        callHost.enterPipOnLeave()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        callHost.onPipChanged(isInPictureInPictureMode, lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }

    companion object {
        const val EXTRA_ROUTE = "zero.main.route"
        /** The broadcast of the picture-in-picture buttons. */
        private const val PIP_ACTION = "com.cyvalin.zero.CALL_PIP"

        /** The shell on show, if any. */
        @Volatile
        @JvmStatic
        var live: MainActivity? = null
            private set

        /** Shows [route] (an absolute path, e.g. /chat?x=1) in the main shell. */
        fun raiseWithRoute(ctx: Context, route: String) {
            ctx.startActivity(
                Intent(ctx, MainActivity::class.java).putExtra(EXTRA_ROUTE, route).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                ),
            )
        }

        /** Copies the node's zcap session cookie into the WebView cookie store, where the
         *  background parts read it. */
        private fun keepSession(cm: CookieManager?, base: String): Boolean {
            val zcap = cm?.cookieStore?.get(URI(base))?.firstOrNull { it.name == "zcap" }
            if (zcap != null) runCatching { android.webkit.CookieManager.getInstance().setCookie(base, "zcap=${zcap.value}") }
            return true
        }

        /**
         * Is THIS window authenticated?
         *
         * Yes when its cookie jar already has a session cookie, or when the Zero key signs
         * in to the node. No otherwise, including after an explicit sign-out.
         */
        internal fun signedIn(ctx: Context, base: String): Boolean {
            val cm = CookieHandler.getDefault() as? CookieManager
            val have = try {
                // The session cookie is "zcap", scoped to the node's base URI.
                cm?.cookieStore?.get(URI(base))?.any { it.name == "zcap" } == true
            } catch (_: Throwable) {
                false
            }
            if (have) return keepSession(cm, base)

            // Explicitly signed out: do not sign back in with the key.
            if (ctx.getSharedPreferences("zero", Context.MODE_PRIVATE)
                    .getBoolean("signed_out", false)) return false

            val key = ZeroKey(ctx)
            if (!key.hasKey()) return false
            val pub = key.publicKey()
            if (pub.isEmpty()) return false

            var ch = ""
            // 40 tries × 300 ms sleep gives about 12 s, plus any request timeouts. A reply starting
            // with "no " counts as not ready.
            for (i in 0 until 40) {            // ~12 s for the node to come up
                ch = httpGet("$base/trust/challenge")?.trim().orEmpty()
                if (ch.isNotEmpty() && !ch.startsWith("no ")) break
                try { Thread.sleep(300) } catch (_: InterruptedException) { return false }
                // This check comes after the sleep on the last pass; a good challenge breaks out
                // earlier.
                if (i == 39) return false      // node never handed out a challenge
            }

            // Sign the SHA-256 hex digest of the challenge.
            val sig = key.signDigest(sha256hex(ch))
            val (code, body) = httpPostForm("$base/trust/login",
                mapOf("challenge" to ch, "pubkey" to pub, "sig" to sig))
            // Sign-in succeeds only on HTTP 200 with a body of exactly "ok" after trimming.
            if (code == 200 && body.trim() == "ok") return keepSession(cm, base)
            Log.w("zero", "app window sign-in refused: ${body.trim().take(120)}")
            return false
        }

        private fun sha256hex(s: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            // "%02x" on a Byte formats it as unsigned, so -1 becomes "ff" and 10 becomes "0a".
            return bytes.joinToString("") { "%02x".format(it) }
        }

        private fun httpGet(url: String): String? = try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                // Any failure, including a non-2xx status that makes inputStream throw, yields null.
                connectTimeout = 4000; readTimeout = 6000
            }
            c.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        }

        /** POST form fields; returns (http code, body text). */
        internal fun httpPostForm(url: String, form: Map<String, String>): Pair<Int, String> {
            val body = form.entries.joinToString("&") {
                "${URLEncoder.encode(it.key, "UTF-8")}=" +
                    URLEncoder.encode(it.value, "UTF-8")
            }
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 4000; readTimeout = 8000
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            c.outputStream.use { it.write(body.toByteArray()) }
            val code = c.responseCode
            // A non-2xx status is returned, not thrown. errorStream may be null, which gives empty
            // text.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return code to text
        }
    }
}

