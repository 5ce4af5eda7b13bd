package com.cyvalin.zero

import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.StandardOpenOption
import kotlin.concurrent.thread

/**
 * Native iroh mesh organ, backed by libzeromesh.so.
 *
 * If the library is bundled, start() raises presence on a background thread;
 * if it is missing, every entry point degrades to a no-op.
 */
object Mesh {
    private const val TAG = "zero-mesh"
    const val CONTROL_PORT = 8077

    /**
     * Shipped default relay. An empty string makes the native side use its
     * own default relay fabric instead.
     */
    const val DEFAULT_RELAY = "https://relay.mesh.example"

    @Volatile var running: Boolean = false
        private set
    @Volatile private var controlCapability: File? = null

    /** Pulls synced audio for [port] into [pcm]; -1 when unavailable or on failure. */
    fun audioPull(port: Int, pcm: ShortArray): Int {
        // Without the library, callers get -1, the same as a native failure.
        if (!available) return -1
        return try { nativeAudioPull(port, pcm) } catch (_: Throwable) { -1 }
    }

    /** Turns the native side's platform echo control on or off; ignored when unavailable. */
    fun platformEchoControl(on: Boolean) {
        if (!available) return
        try { nativePlatformEchoControl(on) } catch (_: Throwable) {}
    }

    private external fun nativeAudioPull(port: Int, pcm: ShortArray): Int
    private external fun nativePlatformEchoControl(on: Boolean)

    /**
     * Throws until start() has set the capability file; the socket sits beside it, e.g.
     * <home>/.zero/tmp/ctl-8077.
     */
    @Throws(IOException::class)
    internal fun controlSocketPath(): String =
        controlCapability?.parentFile?.resolve("ctl-$CONTROL_PORT")?.absolutePath
            ?: throw IOException("Private Zero control is not ready")

    /** Builds the control auth header from the 64-hex-char capability file, or "" if it is absent or malformed. */
    internal fun controlHeader(): String =
        runCatching {
            val cap = controlCapability ?: return@runCatching ""
            // One byte more than a token, so a file that grew after the size check shows up as
            // position 65 and is rejected.
            val bytes = ByteBuffer.allocate(65)
            // The capability file is opened without following symbolic links.
            cap.toPath().let { path ->
                Files.newByteChannel(
                    path,
                    setOf<OpenOption>(StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS),
                ).use { stream ->
                    if (stream.size() != 64L) return@runCatching ""
                    // Reads until the buffer is full or a read returns 0 or -1, so a short file
                    // leaves position under 64.
                    while (bytes.hasRemaining() && stream.read(bytes) > 0) {}
                }
            }
            if (bytes.position() != 64) return@runCatching ""
            val token = String(bytes.array(), 0, 64, Charsets.US_ASCII)
            // Only lowercase hex is accepted; one uppercase letter yields "".
            if (token.any { it !in '0'..'9' && it !in 'a'..'f' }) {
                return@runCatching ""
            }
            "Authorization: ZeroNative $token\r\n"
        }.getOrDefault("")

    // Gate on whether libzeromesh.so is actually bundled -- a missing .so must NOT crash.
    private val available: Boolean = try {
        System.loadLibrary("zeromesh"); true
    } catch (e: UnsatisfiedLinkError) {
        Log.w(TAG, "libzeromesh.so not bundled -- no iroh mesh on this device ($e)")
        false
    }

    /** Where the organ keeps its identity material: ~/.zero/vault/node/ if it
     *  already holds keys (or exists while ~/.zero/keys/ does not), else ~/.zero/keys/. */
    fun keysDir(home: String): File {
        val zeroWide = File(home, ".zero/vault/node")
        val stock = File(home, ".zero/keys")
        return when {
            // A key file wins; an existing vault folder is used only when ~/.zero/keys/ is absent.
            File(zeroWide, "id.key").isFile -> zeroWide
            File(zeroWide, "public.key").isFile -> zeroWide
            stock.isDirectory -> stock
            zeroWide.isDirectory -> zeroWide
            else -> stock
        }
    }

    /**
     * Raise presence. Does nothing if the organ is unavailable or already
     * running. The native serve blocks, so it runs on a daemon thread.
     *
     * relay = the relay URL handed to the native side; "" selects its default.
     * fleet = the fleet id forwarded verbatim to the native side.
     */
    fun start(home: String, bridgePort: Int, relay: String = DEFAULT_RELAY, fleet: String = "") {
        if (!available) {
            Log.w(TAG, "mesh organ unavailable -- skipping (iroh not started)")
            return
        }
        // Marked running before the thread starts, so a repeat call returns here instead of
        // serving twice.
        if (running) return
        controlCapability = File(home, ".zero/tmp/mesh.control-$CONTROL_PORT.cap")
        running = true

        // Offload the blocking native serve so the caller never stalls on it.
        val keys = keysDir(home).absolutePath
        val statusFile = File(home, ".zero/tmp/mesh.status").absolutePath
        // Creates the folder for the status and capability files before the native side needs it.
        File(home, ".zero/tmp").mkdirs()
        thread(isDaemon = true, name = "zero-mesh") {
            // A blank relay is logged as n0-default, since the native side then picks its own.
            Log.i(TAG, "raising organ -> bridge :$bridgePort  relay=${relay.ifBlank { "n0-default" }}  keys=$keys")
            val rc = try {
                nativeServe(
                    bridgePort,
                    CONTROL_PORT,
                    keys,
                    statusFile,
                    fleet,
                    relay,
                )
            } catch (e: Throwable) {
                Log.e(TAG, "organ crashed", e)
                -1
            }
            // Cleared when serving ends or throws, so a later start() can raise presence again.
            running = false
            Log.w(TAG, "organ serving ended (rc=$rc) -- iroh presence down until restart")
        }
    }

    // Blocks until the native organ stops serving; returns its exit code.
    private external fun nativeServe(
        bridgePort: Int,
        controlPort: Int,
        keysDir: String,
        statusFile: String,
        fleet: String,
        relay: String,
    ): Int
}
