/*
 * Opens an input session and streams pointer and command events to the TV as newline-delimited
 * JSON over a local control socket. start() runs a background thread that POSTs to a loopback HTTP
 * endpoint for session details and connects the socket. It hands the result to /input_connect,
 * then starts a sender thread and stays behind to read route, error and result messages. move()
 * and command(), guarded by the object lock, build snapshots sharing one rising seq counter.
 * Status reaches the main looper through changed, and close() or fail() sets closed, which ends
 * both loops.
 */
package com.cyvalin.zero

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.json.JSONObject

/** Input carried through Iroh over the private Zero control socket. */
class ZeroInput(private val endpoint: String, private val changed: (Boolean, String) -> Unit) {
    /**
     * Stamped with uptime at creation so the sender can judge how stale an event is before writing
     * it.
     */
    private data class Pending(val event: JSONObject, val at: Long = SystemClock.uptimeMillis())

    @Volatile private var socket: LocalSocket? = null
    @Volatile var connected = false
        private set
    @Volatile private var closed = false

    private val queue = LinkedBlockingQueue<Pending>(32)
    /**
     * Holds only the latest motion snapshot; each move replaces it, so a burst of moves collapses
     * into one send. Read and cleared under the object lock.
     */
    private var motion: Pending? = null
    private val main = Handler(Looper.getMainLooper())
    private var seq = 0L
    /**
     * Seq of the most recently queued command, sent as "after" in every later snapshot.
     */
    private var lastCommand = 0L
    /**
     * Running totals, not deltas: move(3, 0) then move(2, 0) leaves x at 5, so a dropped motion
     * snapshot loses no movement.
     */
    private var x = 0.0
    private var y = 0.0
    private var sx = 0.0
    private var sy = 0.0

    private fun state(ok: Boolean, message: String) {
        connected = ok
        // After close, only failure states reach the callback; late success reports are dropped.
        main.post { if (!ok || !closed) changed(ok, message) }
    }

    fun start() {
        state(false, "Connecting to Zero…")
        thread(isDaemon = true, name = "zero-input-open") {
            try {
                val url = URL(endpoint)
                // A failed require throws, which the outer catch turns into fail().
                require(url.protocol == "http" && url.host == "127.0.0.1" && url.path == "/me/input")
                val connection = url.openConnection() as HttpURLConnection
                val opened = try {
                    connection.connectTimeout = 3000
                    connection.readTimeout = 20000
                    connection.requestMethod = "POST"
                    CookieManager.getInstance().getCookie(endpoint)?.let { connection.setRequestProperty("Cookie", it) }
                    JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                } finally {
                    connection.disconnect()
                }
                if (!opened.has("session") || !opened.has("addr")) throw IOException("Open updated Zero on the TV, then reconnect.")
                // Checked before creating the socket so a close during the HTTP step opens
                // nothing.
                if (closed) return@thread
                val connectionSocket = LocalSocket().also { socket = it }
                connectionSocket.soTimeout = 15_000
                connectionSocket.connect(LocalSocketAddress(Mesh.controlSocketPath(), LocalSocketAddress.Namespace.FILESYSTEM))
                // Rejects the socket unless the process on the other end runs under this app's
                // uid.
                require(connectionSocket.peerCredentials.uid == android.os.Process.myUid()) { "Private Zero control owner mismatch" }
                val response = stream(connectionSocket, "/input_connect", opened.toString())
                if (JSONObject(readLine(response)).optString("kind") != "ready") throw IOException("TV did not accept input")
                if (closed) { connectionSocket.close(); return@thread }
                state(true, "Connected through Iroh")
                thread(isDaemon = true, name = "zero-input-send") {
                    try {
                        val ordered = connectionSocket.outputStream
                        while (!closed) {
                            val event = synchronized(this@ZeroInput) {
                                val head = queue.peek()
                                when {
                                    // Sends the pending motion first when its seq is lower than
                                    // the queued command's, keeping seq order: motion 7 goes
                                    // before command 9.
                                    motion != null && (head == null || motion!!.event.getLong("seq") < head.event.getLong("seq")) -> motion.also { motion = null }
                                    else -> queue.poll()
                                }
                            }
                            // Nothing pending, so poll again after 4 ms.
                            if (event == null) { Thread.sleep(4); continue }
                            // Events older than 500 ms are stale: a motion is skipped because
                            // later snapshots carry the totals, but a late command ends the
                            // session.
                            if (SystemClock.uptimeMillis() - event.at > 500) {
                                if (event.event.optString("kind") == "motion") continue
                                throw IOException("Connection delayed — reconnect to continue")
                            }
                            ordered.write((event.event.toString() + "\n").toByteArray())
                        }
                    } catch (error: Exception) { fail(error) }
                }
                // From here, a read that waits longer than 8 s throws and ends the session through
                // fail().
                connectionSocket.soTimeout = 8_000
                while (!closed) {
                    val message = JSONObject(readLine(response))
                    when (message.optString("kind")) {
                        "route" -> state(true, message.optString("route") + " · " + message.optLong("rtt") + " ms round trip")
                        "error" -> main.post { changed(connected, message.optString("message")) }
                        "result" -> main.post { textResult?.invoke(message.optLong("seq"), message.optBoolean("ok")) }
                    }
                }
            } catch (error: Exception) { fail(error) }
        }
    }

    /**
     * Returns early once closed, so repeated failures report only once; textResult gets -1 with
     * null to signal an aborted send.
     */
    private fun fail(error: Exception) {
        if (closed) return
        close()
        main.post { textResult?.invoke(-1, null) }
        state(false, error.message ?: "Input disconnected")
    }

    /**
     * Ignored while disconnected, so no totals build up before the session is ready.
     */
    @Synchronized fun move(dx: Float, dy: Float, scrollX: Float = 0f, scrollY: Float = 0f) {
        if (!connected) return
        x += dx
        y += dy
        sx += scrollX
        sy += scrollY
        motion = Pending(snapshot("motion"))
    }

    private fun snapshot(kind: String) = JSONObject()
        .put("kind", kind).put("seq", ++seq).put("after", lastCommand)
        .put("x", x).put("y", y).put("sx", sx).put("sy", sy)

    /**
     * Returns the event's seq, or -1 when disconnected or when the 32-slot queue is full; a full
     * queue also tears the connection down.
     */
    @Synchronized fun command(kind: String, value: String = ""): Long {
        if (!connected) return -1
        val event = snapshot(kind).put("value", value)
        if (!queue.offer(Pending(event))) { fail(IOException("Input delayed — reconnect to continue")); return -1 }
        // Updated only after the offer succeeds, so "after" never names a command that was never
        // queued.
        lastCommand = event.getLong("seq")
        return event.getLong("seq")
    }

    var textResult: ((Long, Boolean?) -> Unit)? = null

    /**
     * Closing the socket unblocks the reader thread, whose exception then reaches fail(), which
     * returns early because closed is set.
     */
    fun close() {
        closed = true
        connected = false
        runCatching { socket?.close() }
        queue.clear()
        synchronized(this) { motion = null }
    }

    companion object {
        /**
         * Writes a minimal HTTP/1.1 POST and requires a 200 status line. It then skips the headers
         * and returns the reader positioned at the streamed body.
         */
        internal fun stream(s: LocalSocket, path: String, body: String = ""): BufferedReader {
            val payload = body.toByteArray()
            s.outputStream.write(("POST $path HTTP/1.1\r\nHost: localhost\r\n${Mesh.controlHeader()}" +
                "Content-Type: application/json\r\nContent-Length: ${payload.size}\r\n\r\n").toByteArray())
            s.outputStream.write(payload)
            val reader = s.inputStream.bufferedReader()
            if (!readLine(reader).startsWith("HTTP/1.1 200")) throw IOException("Input unavailable")
            // Skip response headers up to the blank line, allowing at most 32 of them.
            var headers = 0
            while (readLine(reader).isNotBlank()) {
                if (++headers > 32) throw IOException("Invalid input response")
            }
            return reader
        }

        /**
         * Reads one character at a time up to 8192 and returns the line without its '\n'; end of
         * stream or an overlong line throws.
         */
        internal fun readLine(reader: BufferedReader): String {
            val line = StringBuilder()
            while (line.length < 8192) {
                val next = reader.read()
                if (next < 0) throw IOException("Input disconnected")
                if (next == '\n'.code) return line.toString()
                line.append(next.toChar())
            }
            throw IOException("Input frame too large")
        }
    }
}
