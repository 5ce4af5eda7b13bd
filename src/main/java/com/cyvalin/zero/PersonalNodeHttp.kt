/*
 * Fetches small JSON responses from a node on the loopback address, sending only the zcap cookie
 * found for that URL in the WebView cookie store. The shared client stores no cookies, uses no
 * proxy, and does not follow redirects or retry. identityCookie reduces the raw cookie header to a
 * single zcap pair. call checks the sign-out flag and its inputs, then returns the body text or
 * null on any failure.
 */
package com.cyvalin.zero

import android.content.Context
import android.webkit.CookieManager
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object PersonalNodeHttp {
  /**
   * With no cookie jar, only the explicit Cookie header is sent; because redirects are not
   * followed, a 3xx response becomes non-200 and yields null.
   */
  internal val client: OkHttpClient = OkHttpClient.Builder()
    .cookieJar(CookieJar.NO_COOKIES)
    .proxy(Proxy.NO_PROXY)
    .followRedirects(false)
    .followSslRedirects(false)
    .retryOnConnectionFailure(false)
    .connectTimeout(2, TimeUnit.SECONDS)
    .readTimeout(4, TimeUnit.SECONDS)
    .callTimeout(4, TimeUnit.SECONDS)
    .build()

  internal fun identityCookie(raw: String?): String {
    if (raw == null || raw.any { it == '\r' || it == '\n' }) return ""
    val identities = raw.split(';').map { it.trim() }
      .filter { it.substringBefore('=') == "zcap" }
      .map { it.substringAfter('=', "") }
      .distinct()
    // Repeats of the same value collapse into one, but two different values or none give "":
    // "zcap=a; zcap=a" yields "zcap=a", while "zcap=a; zcap=b" yields "".
    val value = identities.singleOrNull() ?: return ""
    // Codes 33..126 are printable ASCII without space, so control characters and spaces are
    // rejected.
    return if (value.isNotEmpty() && value.all { it.code in 33..126 }) "zcap=$value" else ""
  }

  /**
   * runCatching turns any exception, including timeouts, into null.
   */
  internal fun call(ctx: Context, route: String, method: String = "GET"): String? = runCatching {
    val app = ctx.applicationContext
    if (app.getSharedPreferences("zero", Context.MODE_PRIVATE).getBoolean("signed_out", false)) return@runCatching null
    if (!route.startsWith('/') || route.any { it == '\r' || it == '\n' } || method !in listOf("GET", "POST")) return@runCatching null
    val url = "http://127.0.0.1:${Node.port(app)}$route"
    val cookie = identityCookie(CookieManager.getInstance().getCookie(url))
    if (cookie.isEmpty()) return@runCatching null
    val request = Request.Builder().url(url).header("Cookie", cookie).header("Accept", "application/json")
      .apply { if (method == "POST") post(ByteArray(0).toRequestBody()) }.build()
    client.newCall(request).execute().use { response ->
      if (response.code != 200) return@runCatching null
      val stream = response.body?.byteStream() ?: return@runCatching null
      stream.use { input ->
        val limit = 8192
        // The buffer is one byte larger than the limit, so an oversized body is detected without
        // reading more: 8193 bytes read makes total exceed 8192 and the result null.
        val data = ByteArray(limit + 1)
        var total = 0
        while (total < data.size) {
          val read = input.read(data, total, data.size - total)
          if (read < 0) break
          total += read
        }
        if (total > limit) null else String(data, 0, total, Charsets.UTF_8)
      }
    }
  }.getOrNull()
}
