/*
 * Appends one timing line per scene to a log file under filesDir/.zero/logs. record formats the
 * line on the calling thread and hands the file write to a single background daemon thread, so
 * callers never wait on disk.
 */
package com.cyvalin.zero

import android.content.Context
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object SceneTiming {
  /**
   * A single worker with a queue of 32. DiscardPolicy silently drops lines when the queue is full,
   * and the thread exits after 30 s idle.
   */
  private val writer = ThreadPoolExecutor(
    1, 1, 30, TimeUnit.SECONDS,
    ArrayBlockingQueue(32),
    ThreadFactory { Thread(it, "zero-scene-timing").apply { isDaemon = true } },
    ThreadPoolExecutor.DiscardPolicy(),
  ).apply { allowCoreThreadTimeOut(true) }

  fun record(
    context: Context,
    route: String,
    method: String,
    local: Boolean,
    readMs: Long,
    queueMs: Long,
    buildMs: Long,
    drawReadyMs: Long,
  ) {
    val directory = File(context.applicationContext.filesDir, ".zero/logs")
    // Takes the first 48 characters and keeps only letters, digits, '_' and '-', so "home/feed v2"
    // becomes "homefeedv2". Any method other than POST is logged as GET.
    val safeRoute = route.take(48).filter { it.isLetterOrDigit() || it == '_' || it == '-' }
    val safeMethod = if (method == "POST") "POST" else "GET"
    val line = "${System.currentTimeMillis()} scene=$safeRoute method=$safeMethod local=$local " +
      "read_ms=$readMs" + "" + "$queueMs " +
      "build_ms=$buildMs draw_ready_ms=$drawReadyMs\n"
    writer.execute {
      // Failures to create the directory, rotate or append are swallowed, so logging never throws
      // into the app.
      runCatching {
        directory.mkdirs()
        val file = File(directory, "android-scenes.log")
        // Rotate once the log grows past 256 KB, keeping a single previous file.
        if (file.length() > 256 * 1024) {
          val old = File(directory, "android-scenes.previous.log")
          old.delete()
          file.renameTo(old)
        }
        file.appendText(line)
      }
    }
  }
}
