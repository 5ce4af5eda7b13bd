package com.cyvalin.zero

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.text.Charsets
import org.json.JSONObject

/** Zero's number proof via the Play Services SMS Retriever API.
 *
 *  A receiver for SMS_RETRIEVED is registered before the retriever is
 *  started. A retrieved SMS containing a "ZV " nonce is handed to the
 *  local engine on a background thread.
 */
object SmsRetrieve {
  private const val TAG = "ZeroSmsProof"

  @Volatile private var receiver: BroadcastReceiver? = null

  /** Arm the retriever. Returns false if it could not be started. */
  fun listen(ctx: Context, presentation: JSONObject? = null): Boolean {
    val app = ctx.applicationContext
    return try {
      // Clears any earlier registration first, so calling listen again never leaves two receivers
      // armed.
      stop(app)
      val r = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
          if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
          val extras = intent.extras ?: return
          val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
          when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
              // A missing body becomes "", which lacks "ZV " and so posts nothing.
              val body = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: ""
              // The retriever delivers one message per start, so the receiver is dropped after the
              // first success.
              stop(app)
              // onReceive runs on the main thread, where blocking HTTP is not allowed, so the post
              // runs on its own thread.
              if (body.contains("ZV ")) Thread { post(app, body) }.start()
            }
            CommonStatusCodes.TIMEOUT -> {
              Log.i(TAG, "retriever window closed with no SMS")
              stop(app)
            }
            else -> Log.i(TAG, "retriever status ${status.statusCode}")
          }
        }
      }
      val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
      // The permission limits senders to holders of the Play Services SEND permission; the
      // receiver is exported so Play Services can reach it.
      ContextCompat.registerReceiver(
        app, r, filter,
        "com.google.android.gms.auth.api.phone.permission.SEND",
        null,
        ContextCompat.RECEIVER_EXPORTED,
      )
      receiver = r
      SmsRetriever.getClient(app).startSmsRetriever().addOnFailureListener { e ->
        Log.w(TAG, "retriever unavailable: ${e.message}")
        stop(app)
      }
      true
    } catch (t: Throwable) {
      Log.w(TAG, "retriever not available on this device: ${t.message}")
      stop(app)
      false
    }
  }

  private fun stop(app: Context) {
    receiver?.let { runCatching { app.unregisterReceiver(it) } }
    receiver = null
  }

  /** Best-effort: hand the nonce to the local engine, up to three
   *  attempts with a growing pause after each. */
  private fun post(app: Context, text: String) {
    val base = "http://127.0.0.1:${Node.port(app)}"
    // Sends the WebView's cookie for this origin when one exists.
    val cookie = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull() ?: ""
    repeat(3) { attempt ->
      try {
        val url = URL(base + "/trust/numproof_got?text=" +
          URLEncoder.encode(text, "UTF-8"))
        val conn = (url.openConnection() as HttpURLConnection).apply {
          connectTimeout = 3000
          readTimeout = 20000
          if (cookie.isNotEmpty()) setRequestProperty("Cookie", cookie)
        }
        val code = conn.responseCode
        val out = (if (code in 200..299) conn.inputStream else conn.errorStream)
          ?.bufferedReader()?.use { it.readText() }
        Log.i(TAG, "numproof_got -> $code ${(out ?: "").take(100)}")
        // Only a 2xx ends the loop; any other code is retried like a connection error.
        if (code in 200..299) return
      } catch (t: Throwable) {
        Log.w(TAG, "engine not reachable (attempt ${attempt + 1}): ${t.message}")
      }
      // Pauses are 1500, 3000 and 4500 ms, including after the third attempt.
      Thread.sleep(1500L * (attempt + 1))
    }
  }

  /** Zero's SMS-Retriever app hash, 11 chars (SHA-256 of
   *  "<pkg> <signing-cert-charstring>", first 9 bytes, base64 without
   *  padding or line wraps). Returns "" on any failure. */
  fun appHash(ctx: Context): String {
    try {
      val pm = ctx.packageManager
      val pkg = ctx.packageName
      val sigs = if (Build.VERSION.SDK_INT >= 28) {
        val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
        val si = info.signingInfo ?: return ""
        if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
      } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures ?: return ""
      }
      val sig = sigs?.firstOrNull()?.toCharsString() ?: return ""
      val full = MessageDigest.getInstance("SHA-256")
        .digest("$pkg $sig".toByteArray(Charsets.UTF_8))
      // Nine bytes are 72 bits, which is 12 base64 characters; the first 11 are kept.
      val h = Base64.encodeToString(full.copyOfRange(0, 9), Base64.NO_WRAP or Base64.NO_PADDING)
      return h.substring(0, 11)
    } catch (t: Throwable) {
      return ""
    }
  }

  /** Write the app hash to files/.zero/sms_hash. Never throws;
   *  rewrites only when the value changes. */
  fun writeHash(ctx: Context) {
    try {
      val h = appHash(ctx)
      if (h.isEmpty()) return
      val f = File(ctx.filesDir, ".zero/sms_hash")
      f.parentFile?.mkdirs()
      // Skips the write when the stored value already matches.
      if (!f.exists() || f.readText().trim() != h) f.writeText(h)
    } catch (t: Throwable) {}
  }
}
