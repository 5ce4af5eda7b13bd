package com.cyvalin.zero

import android.graphics.Rect
import android.util.Rational

/**
 * Picture-in-picture dock state for the mini call bar: whether the call is
 * live, the aspect [ratio], the mute state if known, whether the call can be
 * ended, and the optional [source] rect the PiP animates from.
 */
internal data class CallPip(
    val live: Boolean,
    val ratio: Rational,
    val muted: Boolean?,
    val canEnd: Boolean,
    val source: Rect?
)
