package com.cyvalin.zero

import android.app.Application
import android.app.Service
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.CookieHandler
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part under Robolectric: the engine stand-in as the app's native program, the main
 *  looper, services the app starts, and what the window shows. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** A fresh engine for this test's files folder; the process-wide cookie jar starts empty, and
     *  what an earlier test left running (maintenance, pooled connections to its engine) goes. */
    fun reset() {
        NodeMaintenance.stop()
        PersonalNodeHttp.client.connectionPool.evictAll()
        ProcessHandle.current().children().forEach { it.destroy() }
        val deadline = System.currentTimeMillis() + 5000
        while (Engine.serving && System.currentTimeMillis() < deadline) Thread.sleep(20)
        CookieHandler.setDefault(null)
        app.applicationInfo.nativeLibraryDir = File("stubs/engine").absolutePath
    }

    /** Runs the main looper (and starts the services the app asked for) until [done] holds. */
    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            // The device clock keeps up with the real one, so what threads time by SystemClock
            // (the notice watcher's polls, maintenance runs) comes due.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            startServices()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    fun startServices() {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return
            val cls = Class.forName(i.component!!.className) as Class<Service>
            Robolectric.buildService(cls, i).create().startCommand(0, 1)
        }
    }

    /** The texts shown in [v], one a line. */
    fun text(v: View): String = buildList {
        fun walk(x: View) {
            if (!x.isShown) return
            if (x is TextView) (if (x is EditText && x.text.isEmpty()) x.hint else x.text)?.toString()?.takeIf { it.isNotBlank() }?.let(::add)
            if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i))
        }
        walk(v)
    }.joinToString("\n")

    /** The first shown view whose text (or an empty field's hint) is [label]. */
    fun find(v: View, label: String): TextView? {
        if (v is TextView && v.isShown && (v.text.toString() == label || v is EditText && v.hint?.toString() == label)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), label)?.let { return it }
        return null
    }

    /** What the engine stand-in recorded, newest last. */
    fun record(): List<JSONObject> =
        File(app.filesDir, "engine-record.jsonl").takeIf { it.isFile }?.readLines()?.map { JSONObject(it) }.orEmpty()
}
