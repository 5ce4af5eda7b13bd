package com.cyvalin.zero

/** Pure SIM-conference attachment policy and validated identifiers. */
object SimConferencePolicy {
    const val MAX_SECONDS = 300

    val id = Regex("")
    val number = Regex("")
    val recipient = Regex("")
    val pin = Regex("[0-9]{32}")

    /** True only when every precondition for dialing the recipient holds. */
    fun mayDialRecipient(
        aiActive: Boolean,
        endpointBound: Boolean,
        muted: Boolean,
        sameAccount: Boolean,
        holdSupported: Boolean,
    ): Boolean = aiActive && endpointBound && muted && sameAccount && holdSupported

    /** Identity-check the grouping requested by a conference merge. */
    fun merged(
        aiParent: Any?,
        peerParent: Any?,
        childrenContainBoth: Boolean,
        conferenceActive: Boolean,
    ): Boolean = aiParent != null && aiParent === peerParent &&
        childrenContainBoth && conferenceActive
}
