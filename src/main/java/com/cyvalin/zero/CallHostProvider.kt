package com.cyvalin.zero

import android.util.Rational
import android.widget.FrameLayout

/**
 * MainActivity-side seam for call hosting: the call host, the call-chrome
 * views, call permissions and the picture-in-picture dock.
 */
internal interface CallHostProvider {
    val callHost: CallHost
    fun callChromeHost(): FrameLayout
    /**
     * The grant callback receives whether the requested call permissions were given.
     */
    fun requestCallPerms(wantVideo: Boolean, grant: (Boolean) -> Unit)
    /** Camera-only permission request; denies by default. */
    fun requestCallPreviewPerm(grant: (Boolean) -> Unit) = grant(false)
    fun hasPipFeature(): Boolean
    fun enterCallPip(ratio: Rational): Boolean
    /** Dock pushed — mirror the bridge state onto the mini bar. */
    fun updateCallPip(spec: CallPip) {}
    /**
     * This does nothing by default, like updateCallPip, so a provider without a dock need not
     * override it.
     */
    fun closeCallPip() {}
    /** Forward a call control command identified by [path]; no-op by default. */
    fun callControl(path: String, done: () -> Unit) {}
}
