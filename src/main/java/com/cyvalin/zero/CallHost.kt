package com.cyvalin.zero

import android.content.Context
import android.net.Uri
import java.io.File
import org.json.JSONObject

/** Parse a call's leave URL into its mute state key and request prefix, or null when it names none. */
fun callMute(leave: String): CallMute? {
    val uri = runCatching { Uri.parse(leave) }.getOrNull() ?: return null
    val path = uri.path ?: return null
    // A missing id becomes empty, which fails the check below.
    val callID = runCatching { uri.getQueryParameter("id") }.getOrNull().orEmpty()
    // The call id must be one safe path component.
    if (!callID.matches(Regex("[A-Za-z0-9_-]{1,100}"))) return null
    val encoded = Uri.encode(callID)
    return when {
        // The group path counts only with leave=1.
        path == "/call/group" && uri.getQueryParameter("leave") == "1" ->
            CallMute(".calls/$callID/muted", "/call/group?id=$encoded&ctl=mute&on=")
        path == "/call/hangup" -> {
            // A "to" value failing callMuteNamed gives null.
            val guest = uri.getQueryParameter("to")?.takeIf(::callMuteNamed)
            guest?.let { CallMute("$it/calls/$callID/muted", "/call/control?to=${Uri.encode(it)}&op=mute&id=$encoded&on=") }
        }
        // "/h1/hangup" gives host "h1". "/a/b/hangup" gives "a/b", which the slash makes fail
        // callMuteNamed.
        path.endsWith("/hangup") -> {
            val host = path.removePrefix("/").removeSuffix("/hangup").takeIf(::callMuteNamed)
            host?.let { CallMute("$it/calls/$callID/muted", "/$it/mute?id=$encoded&on=") }
        }
        else -> null
    }
}

/**
 * "." and ".." match the pattern but would act as directory steps in a path.
 */
private fun callMuteNamed(value: String): Boolean =
    value.matches(Regex("[A-Za-z0-9_+.-]{1,100}")) && value != "." && value != ".."

/** Store [data] with an `at` timestamp (seconds) as `<name>.json` in the call's directory, when
 *  [callId] is one safe path component. Best effort. */
fun keepCallEvidence(ctx: Context, callId: String, name: String, data: JSONObject?) {
    // Nothing is written for null data or an unsafe id.
    if (data == null || !callId.matches(Regex("[A-Za-z0-9_-]{1,100}"))) return
    runCatching {
        val directory = File(ctx.filesDir, "zero.9.data/.calls/$callId").apply { mkdirs() }
        // put changes the caller's object and replaces any existing "at". Milliseconds are floored
        // to seconds, e.g. 12_345 ms gives 12. An existing file of the same name is overwritten.
        File(directory, "$name.json").writeText(data.put("at", System.currentTimeMillis() / 1000).toString())
    }
}
