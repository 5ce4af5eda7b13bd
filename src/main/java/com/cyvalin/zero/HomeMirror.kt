package com.cyvalin.zero

import android.content.Context
import android.content.pm.ShortcutManager
import android.util.Log
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

// Mirrors Zero's pinned launcher shortcuts to the local Node server and applies
// the shortcut policy it returns.
object HomeMirror {
  private const val PREF = "home_mirror"
  private const val PREF_AT = "home_mirror_at"
  private const val POLICY_AT = "home_policy_at"
  private const val REFRESH_MS = 6 * 60 * 60 * 1000L
  private const val POLICY_REFRESH_MS = 60_000L
  private val syncing = AtomicBoolean(false)
  data class Policy(val apps: Set<String>, val retired: Set<String>, val unknown: Set<String>)

  // Fetches the policy for the given ids from the local Node server, sending the
  // WebView session cookie. Returns null on a non-200 response.
  private fun policy(ctx: Context, ids: String): Policy? {
    val expected = ids.split(*charArrayOf()).filter { it.isNotBlank() }.toSet()
    val end = "http://127.0.0.1:${Node.port(ctx)}/apps/pinned?policy=1"
    val c = URL(end).openConnection() as HttpURLConnection
    return try {
      c.connectTimeout = 4_000
      c.readTimeout = 15_000
      runCatching { CookieManager.getInstance().getCookie(end) }.getOrNull()
        ?.let { if (it.isNotEmpty()) c.setRequestProperty("Cookie", it) }
      if (c.responseCode != 200) return null
      c.inputStream.bufferedReader().use { parsePolicy(it.readText(), expected) }
    } finally { c.disconnect() }
  }

  // Returns null unless the body is a valid policy whose apps, retired and
  // unknown sets are disjoint and together equal the expected ids.
  internal fun parsePolicy(body: String, expected: Set<String>): Policy? = runCatching {
    val json = org.json.JSONObject(body)
    require(json.getString("policy") == "zero.apps.v1")
    fun names(field: String) = json.getString(field).trim().let {
      if (it.isEmpty()) emptySet() else it.split(Regex("")).onEach {
        require(it.matches(Regex("")))
      }.toSet()
    }
    Policy(names("apps"), names("retired"), names("unknown")).also { p ->
      require(p.apps.intersect(p.retired).isEmpty())
      require(p.apps.intersect(p.unknown).isEmpty())
      require(p.retired.intersect(p.unknown).isEmpty())
      require(p.apps + p.retired + p.unknown == expected)
    }
  }.getOrNull()

  internal fun applyPolicy(manager: ShortcutManager, policy: Policy): Int {
    val unavailable = manager.pinnedShortcuts.filter {
      it.isEnabled && it.id.startsWith("zero-app-") && policy.retired.contains(it.id.removePrefix("zero-app-"))
    }.map { it.id }
    if (unavailable.isNotEmpty()) manager.disableShortcuts(unavailable, "This shortcut is no longer an app. Open Zero Office for your documents. Long-press this icon and choose Remove.")
    return unavailable.size
  }

  // Disables Zero's enabled app and group shortcuts named in the list, or all of
  // them when the list is blank.
  fun tidy(ctx: Context, list: String): Int? = runCatching {
    val manager = ctx.getSystemService(ShortcutManager::class.java) ?: return null
    val keep = list.split(*charArrayOf())
      .map { it.substringBefore('~').trim() }
      .filter { it.matches(Regex("")) }
      .map { "zero-app-$it" }.toSet()
    val remove = manager.pinnedShortcuts.filter {
      it.isEnabled && (it.id.startsWith("zero-app-") || it.id.startsWith("zero-group-")) &&
        (list.isBlank() || keep.contains(it.id))
    }.map { it.id }
    if (remove.isNotEmpty()) manager.disableShortcuts(remove, "Switched off in Zero. Open Zero Office for documents, or Apps to manage app shortcuts. Long-press and choose Remove to clear this icon.")
    AndroidRuntimeStatus.refresh(ctx)
    remove.size
  }.getOrNull()

  // Summarizes Zero's pinned shortcuts by id only.
  fun inventory(ctx: Context): org.json.JSONObject? = runCatching {
    val manager = ctx.getSystemService(ShortcutManager::class.java) ?: return null
    val ids = manager.pinnedShortcuts
      .filter { it.id.startsWith("zero-app-") || it.id.startsWith("zero-group-") }
    org.json.JSONObject()
      .put("pinned", ids.size)
      .put("enabled", ids.filter { it.isEnabled }.map { it.id }.sorted().joinToString(" "))
      .put("disabled", ids.filter { !it.isEnabled }.map { it.id }.sorted().joinToString(" "))
  }.getOrNull()

  fun pinned(ctx: Context): String {
    val manager = ctx.getSystemService(ShortcutManager::class.java) ?: return ""
    return runCatching {
      manager.pinnedShortcuts
        .map { it.id }
        .filter { it.startsWith("zero-app-") }
        .map { it.removePrefix("zero-app-") }
        .filter { it.matches(Regex("")) }
        .sorted()
        .joinToString(" ")
    }.getOrDefault("")
  }

  // Posts the pinned app ids when they changed or are stale, then applies the
  // server's policy; a failure is retried on the next call.
  fun sync(ctx: Context, force: Boolean = false) {
    val app = ctx.applicationContext
    AppArt.refreshPinned(app)
    val current = pinned(app)
    val stored = app.getSharedPreferences("zero", Context.MODE_PRIVATE)
    val last = stored.getString(PREF, null)
    val at = stored.getLong(PREF_AT, 0)
    val due = force || System.currentTimeMillis() - at > REFRESH_MS
    val policyDue = System.currentTimeMillis() - stored.getLong(POLICY_AT, 0) > POLICY_REFRESH_MS
    if ((!force && last == current && !due && !policyDue) || !syncing.compareAndSet(false, true)) return

    thread(isDaemon = true, name = "zero-home-mirror") {
      try {
        var healthy = true
        if ((force || last != current || due) && !post(app, current)) healthy = false
        if (healthy && (force || last != current || due)) {
          stored.edit().putString(PREF, current).putLong(PREF_AT, System.currentTimeMillis()).apply()
        }
        val authoritative = if (healthy) policy(app, current) else null
        if (authoritative != null) {
          val manager = app.getSystemService(ShortcutManager::class.java) ?: return@thread
          val removed = applyPolicy(manager, authoritative)
          stored.edit().putLong(POLICY_AT, System.currentTimeMillis()).apply()
          if (removed > 0) {
            Log.i("zero", "Retired $removed non-app shortcuts; document data retained")
            AndroidRuntimeStatus.refresh(app)
          }
        }
      } catch (e: Exception) {
        Log.w("zero", "Home shortcut reconciliation unavailable; retry on resume", e)
      } finally {
        syncing.set(false)
      }
    }
  }

  // Re-posts the pinned ids, applies the policy and re-enables disabled group
  // shortcuts and app shortcuts the policy still lists as apps.
  fun restore(ctx: Context): Int? = runCatching {
    val app = ctx.applicationContext
    val current = pinned(app)
    if (!post(app, current)) return null
    val authoritative = policy(app, current) ?: return null
    val manager = app.getSystemService(ShortcutManager::class.java) ?: return null
    applyPolicy(manager, authoritative)
    val restored = manager.pinnedShortcuts.filter {
      !it.isEnabled &&
        (it.id.startsWith("zero-group-") ||
          (it.id.startsWith("zero-app-") && authoritative.apps.contains(it.id.removePrefix("zero-app-"))))
    }.map { it.id }
    if (restored.isNotEmpty()) manager.enableShortcuts(restored)
    AndroidRuntimeStatus.refresh(app)
    restored.size
  }.getOrNull()

  // Posts the ids to the local Node server with the WebView session cookie;
  // healthy only on a 2xx response with an empty body.
  private fun post(ctx: Context, ids: String): Boolean {
    val port = Node.port(ctx)
    if (!Node.awaitPort(port, 1)) return false
    val end = "http://127.0.0.1:$port/apps/pinned"
    val body = "ids=" + URLEncoder.encode(ids, "UTF-8")
    val c = URL(end).openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 4_000
    c.readTimeout = 8_000
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    runCatching { CookieManager.getInstance().getCookie(end) }.getOrNull()
      ?.let { if (it.isNotEmpty()) c.setRequestProperty("Cookie", it) }
    c.outputStream.use { it.write(body.toByteArray()) }
    val code = c.responseCode
    val response = (if (code in 200..299) c.inputStream else c.errorStream)
      ?.bufferedReader()?.use { it.readText() }.orEmpty()
    return code in 200..299 && response.trim().isEmpty()
  }
}
