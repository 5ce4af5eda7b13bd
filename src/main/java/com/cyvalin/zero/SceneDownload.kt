/*
 * Decides whether an HTTP response should be saved as a download, and streams its body into a
 * temporary file. isDownload checks the disposition and the MIME type. receive copies the stream
 * under a byte cap while polling for cancellation, and checks the total against the declared
 * length. It then returns a Ready holding the file, a name chosen by filename and a MIME type. The
 * temporary file is deleted on every failure path; after a successful return it belongs to the
 * caller.
 */
package com.cyvalin.zero

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.URL
import java.net.URLDecoder
import java.util.Locale

object SceneDownload {
  /**
   * Cap of 64 MiB, applied both to the declared length before reading and to the running byte
   * count while reading.
   */
  const val MAX_BYTES = 64L * 1024L * 1024L

  data class Ready(val file: File, val name: String, val mime: String)

  /**
   * Parameters are stripped and the type lowercased first, so "Video/MP4; codecs=x" becomes
   * "video/mp4" and matches the video/ prefix. A disposition of "attachment; filename=a" counts as
   * a download whatever the type is.
   */
  fun isDownload(contentType: String?, disposition: String?): Boolean {
    val type = contentType.orEmpty().substringBefore(';').trim().lowercase(Locale.ROOT)
    val disp = disposition.orEmpty().substringBefore(';').trim().equals("attachment", true)
    val exact = setOf(
      "application/pdf", "application/octet-stream", "application/zip",
      "application/msword", "application/vnd.ms-excel", "application/vnd.ms-powerpoint",
    )
    return disp || type in exact || type.startsWith("application/vnd.openxmlformats-officedocument.") ||
      type.startsWith("image/") || type.startsWith("audio/") || type.startsWith("video/")
  }

  /**
   * Picks the name in this order: the filename* parameter, then the plain filename parameter, then
   * the last segment of the URL path, and finally "download".
   */
  fun filename(disposition: String?, url: String): String {
    val value = disposition.orEmpty()
    val star = Regex("(?:^|;)\\s*filename\\*\\s*=\\s*([^;]+)", RegexOption.IGNORE_CASE)
      .find(value)?.groupValues?.get(1)?.trim()
      ?.trim(*charArrayOf())
      ?.split(*charArrayOf(), limit = 3)
      ?.takeIf { it.size == 3 }
      ?.let { parts ->
        runCatching {
          URLDecoder.decode(parts[2].replace("+", ""), parts[0])
        }.getOrNull()
      }
    // A quoted value is taken verbatim; an unquoted one runs up to the next semicolon and is
    // trimmed.
    val plain = Regex("(?:^|;)\\s*filename\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))", RegexOption.IGNORE_CASE)
      .find(value)?.let { it.groupValues[1].ifEmpty { it.groupValues[2].trim() } }
    val path = runCatching {
      URLDecoder.decode(
        URL(url).path.substringAfterLast('/').replace("+", ""),
        "UTF-8",
      )
    }.getOrNull()
    // Caps the name at 180 characters, and replaces a blank result, ".", or ".." with "download".
    return (star ?: plain ?: path ?: "download")
      .replace(Regex(""), "_")
      .trim()
      .take(180)
      .takeIf { it.isNotBlank() && it != "." && it != ".." }
      ?: "download"
  }

  /**
   * Reads input to its end but never closes it; closing stays with the caller.
   */
  fun receive(
    directory: File,
    input: InputStream,
    contentType: String?,
    disposition: String?,
    url: String,
    length: Long,
    cancelled: () -> Boolean,
  ): Ready {
    // A negative length means unknown, so only a declared size above the cap is rejected before
    // reading.
    if (length > MAX_BYTES) throw IOException("This download exceeds the 64 MB limit.")
    if (!directory.isDirectory && !directory.mkdirs()) {
      throw IOException("Could not stage this download.")
    }
    val file = File.createTempFile("export-", ".bin", directory)
    var committed = false
    try {
      var received = 0L
      FileOutputStream(file).use { output ->
        val buffer = ByteArray(32 * 1024)
        // Cancellation is polled before each read, so a read that blocks delays it until the read
        // returns.
        while (true) {
          if (cancelled()) throw InterruptedIOException("Download cancelled")
          val read = input.read(buffer)
          if (read < 0) break
          received += read
          // The check runs before the write, so the file never holds more than MAX_BYTES bytes.
          if (received > MAX_BYTES) throw IOException("This download exceeds the 64 MB limit.")
          output.write(buffer, 0, read)
        }
      }
      // For example, a declared 1000 bytes with 900 received fails here; a length of -1 skips the
      // check.
      if (length >= 0 && received != length) {
        throw IOException("The download was incomplete. Try again.")
      }
      // Set only after every check passes, so the finally block deletes the partial file on
      // cancellation, overflow, a short body, or an I/O error.
      committed = true
      return Ready(
        file,
        filename(disposition, url),
        contentType.orEmpty().substringBefore(';').trim().ifEmpty { "application/octet-stream" },
      )
    } finally {
      if (!committed) file.delete()
    }
  }
}
