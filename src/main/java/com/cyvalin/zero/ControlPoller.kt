package com.cyvalin.zero

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject

/**
 * Carries out the node's device commands. Its own thread asks the engine for the next queued
 * command, `GET /device/commands` with the zcap session cookie from the WebView store as the
 * other background parts send it: 200 with one command object naming its command in `cap`, or
 * 204 when none is queued, after which it asks again in two seconds. Each command goes by its cap
 * to SmsCapability or to SimConference (on the main thread, where Telecom reports the calls);
 * their results are the receipts and signals those write.
 */
object ControlPoller {
    /** The commands it carries out. */
    val CAPS = SmsCapability.CAPS + SimConference.CAPS

    private const val POLL_MS = 2000L
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var app: Context? = null
    @Volatile private var port = 0
    @Volatile private var worker: Thread? = null

    /** Starts polling the engine on [port]; while it runs, a call only updates context and port. */
    @Synchronized
    fun start(ctx: Context, port: Int) {
        app = ctx.applicationContext
        this.port = port
        if (isRunning()) return
        worker = thread(isDaemon = true, name = "zero-control") {
            while (true) {
                val cmd = runCatching { next() }.onFailure { Log.w("zero", "control poll: ${it.message}") }.getOrNull()
                if (cmd == null) Thread.sleep(POLL_MS) else runCatching { dispatch(cmd) }
            }
        }
    }

    fun isRunning(): Boolean = worker?.isAlive == true

    /** The next queued command, or null when there is none or no session to ask with. */
    private fun next(): JSONObject? {
        val url = "http://127.0.0.1:$port/device/commands"
        val cookie = PersonalNodeHttp.identityCookie(CookieManager.getInstance().getCookie(url))
        if (cookie.isEmpty()) return null
        val request = Request.Builder().url(url).header("Cookie", cookie).header("Accept", "application/json").build()
        return PersonalNodeHttp.client.newCall(request).execute().use {
            if (it.code == 200) JSONObject(it.body!!.string()) else null
        }
    }

    private fun dispatch(cmd: JSONObject) {
        val c = app ?: return
        when (cmd.optString("cap")) {
            "sms.send" -> SmsCapability.send(c, cmd)
            "sms.receive" -> SmsCapability.register(c, cmd)
            in SimConference.CAPS -> main.post { SimConference.dispatch(c, cmd) }
            else -> Log.w("zero", "control: unknown command ${cmd.optString("cap").take(40)}")
        }
    }
}
