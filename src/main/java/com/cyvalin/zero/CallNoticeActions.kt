package com.cyvalin.zero

/**
 * Per-call notification action data: the peer, the call id and the links
 * for ringing, answering, declining and hanging up.
 */
internal data class CallNoticeActions(
    val peer: String,
    val callId: String,
    val ring: String,
    val answer: String,
    val decline: String,
    val hangup: String
)
