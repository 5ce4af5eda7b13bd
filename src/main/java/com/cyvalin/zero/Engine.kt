package com.cyvalin.zero

import android.util.Log
import java.io.File
import kotlin.concurrent.thread

/**
 * The local engine: a program shipped in the app's native library folder, run as a child
 * process that serves HTTP on 127.0.0.1:<port> for the home folder it is given.
 */
object Engine {
    /** The engine program's file name in the native library folder. */
    const val PROGRAM = "libzeroengine.so"

    /** The engine build this app ships; stamps the planted store seed. */
    private const val VERSION = "zero-engine-1"

    @Volatile private var process: Process? = null

    /** True while the engine process runs. */
    val serving: Boolean get() = process?.isAlive == true

    fun nativeVersion(): String = VERSION

    /**
     * Runs the engine unless it is already serving. Its output is drained into the log, and
     * [onStop] gets its exit code when it ends.
     */
    @Synchronized
    fun start(cls: String, port: Int, door: String, home: String, nativeDir: String, onStop: (Int) -> Unit) {
        if (serving) return
        val p = ProcessBuilder(
            File(nativeDir, PROGRAM).absolutePath,
            "--class", cls, "--port", port.toString(), "--door", door, "--home", home,
        ).directory(File(home)).redirectErrorStream(true).start()
        process = p
        thread(isDaemon = true, name = "zero-engine") {
            runCatching { p.inputStream.bufferedReader().forEachLine { Log.i("zero-engine", it) } }
            val code = p.waitFor()
            if (process === p) process = null
            onStop(code)
        }
    }
}
