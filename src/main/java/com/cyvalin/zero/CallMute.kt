package com.cyvalin.zero

/**
 * The call mute mirror's shape: the [state] key, and a control link built by
 * appending `1` or `0` to the prefix.
 */
internal class CallMute(val state: String, private val prefix: String) {
    /**
     * With prefix "p", muted gives "p1" and unmuted gives "p0".
     */
    fun link(muted: Boolean): String = prefix + if (muted) "1" else "0"
}
