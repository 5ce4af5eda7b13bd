/*
 * Streams remote input events from a local control socket into the UI and writes replies back on
 * the same socket. A daemon worker thread connects, checks that the peer runs under this app's
 * uid, reads one JSON object per line and queues it. The main thread drains the queue on the next
 * Choreographer frame and hands each event to the live activity. A generation counter, raised by
 * every reset, makes drains posted before a reset or reconnect drop their batch. start must run
 * before events arrive; stop ends the worker and posts an end event to the activity.
 */
package com.cyvalin.zero

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Choreographer
import java.io.IOException
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import org.json.JSONObject

object ZeroInputReceiver {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Pending events, guarded by this deque's own monitor and shared by the worker and main
     * threads together with scheduled and generation.
     */
    private val events = ArrayDeque<JSONObject>()
    /**
     * True while a drain is posted and not yet run, so a burst of events between drains posts one
     * frame callback.
     */
    private var scheduled = false
    /**
     * Raised by reset; a drain carrying an older value returns without touching the queue.
     */
    private var generation = 0
    @Volatile private var socket: LocalSocket? = null
    @Volatile private var worker: Thread? = null
    @Volatile private var stopped = true

    @Synchronized fun start() {
        if (worker != null) return
        stopped = false
        // Each worker runs only while it is the current one, so a worker left over from a stop
        // that a new start followed ends instead of running beside the new one.
        thread(start = false, isDaemon = true, name = "zero-input-screen") {
            val self = Thread.currentThread()
            while (!stopped && worker === self) {
                try {
                    val s = LocalSocket(); socket = s
                    // A read that waits longer than 15 seconds fails, which falls into the catch
                    // below and reconnects.
                    s.soTimeout = 15000
                    s.connect(LocalSocketAddress(Mesh.controlSocketPath(), LocalSocketAddress.Namespace.FILESYSTEM))
                    // A socket owned by another uid is handled like any lost connection, with a
                    // retry after the pause.
                    require(s.peerCredentials.uid == Process.myUid()) { "Private Zero control owner mismatch" }
                    val reader = ZeroInput.stream(s, "/input_listen")
                    while (!stopped && worker === self) {
                        val event = JSONObject(ZeroInput.readLine(reader))
                        synchronized(events) {
                            // Keep only the newest pending motion event.
                            if (event.optString("kind") == "motion" &&
                                events.lastOrNull()?.optString("kind") == "motion") events.removeLast()
                            // With 32 events still undrained the connection counts as failed: the
                            // catch clears the queue and reconnects.
                            if (events.size >= 32) throw IOException("TV is busy")
                            events.addLast(event)
                            // The generation captured here lets a later reset cancel this drain.
                            if (!scheduled) { scheduled = true; val epoch = generation; main.post { scheduleFrame(epoch) } }
                        }
                    }
                } catch (_: Exception) {
                    // reset() also sends "end" to the activity, so state left over from the lost
                    // connection is cleared. A worker that is no longer current leaves the socket
                    // and events to the one that is.
                    if (worker === self) { runCatching { socket?.close() }; reset() }
                    if (!stopped) {
                        // Pause before reconnecting; stop interrupts the worker to cut the pause
                        // short.
                        try { Thread.sleep(1500L) } catch (_: InterruptedException) {}
                    }
                } finally {
                    // Only the current worker clears the shared socket field, so a stale worker
                    // cannot null out a newer connection.
                    if (worker === self) { runCatching { socket?.close() }; socket = null }
                }
            }
        }.also { worker = it }.start()
    }

    /**
     * The batch is copied and the queue cleared under the lock, then events are delivered outside
     * it.
     */
    private fun scheduleFrame(epoch: Int) =
        Choreographer.getInstance().postFrameCallback {
            val batch = synchronized(events) {
                if (epoch != generation) return@postFrameCallback
                events.toList().also { events.clear(); scheduled = false }
            }
            for (event in batch) {
                // A missing activity counts as a failed delivery.
                val ok = MainActivity.live?.receiveZeroInput(event) ?: false
                val reply = when {
                    // Every text event gets a result echoing its seq and outcome; key and tap get
                    // a reply only on failure, and other kinds get none.
                    event.optString("kind") == "text" -> JSONObject()
                        .put("kind", "result").put("seq", event.optLong("seq")).put("ok", ok)
                    !ok && event.optString("kind") in setOf("key", "tap") -> JSONObject()
                        .put("kind", "error").put("message", "Open Zero on the TV and select a control.")
                    else -> null
                }
                if (reply != null) {
                    reply.put("session", event.optString("session"))
                    val current = socket
                    // The write runs off the main thread on the socket read at drain time and
                    // locks the receiver object, the monitor start and stop also hold, so replies
                    // go out one at a time; write failures are ignored.
                    thread(isDaemon = true) {
                        runCatching { synchronized(this) { current?.outputStream?.write((reply.toString() + "\n").toByteArray()) } }
                    }
                }
            }
        }

    /**
     * Clearing the queue and scheduled and raising generation in one locked step invalidates any
     * drain already posted.
     */
    private fun reset() { synchronized(events) { events.clear(); scheduled = false; generation++ }
        main.post { MainActivity.live?.receiveZeroInput(JSONObject().put("kind", "end")) } }

    /**
     * Closing the socket unblocks a pending read, interrupt ends a reconnect pause, and clearing
     * worker makes the old thread leave its loops.
     */
    @Synchronized fun stop() { stopped = true; runCatching { socket?.close() }; worker?.interrupt(); worker = null; reset() }
}
