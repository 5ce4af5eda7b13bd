/*
 * Tears down an inline audio player when its view leaves the window, passing the shared player,
 * ticker and preparing and ready flags to SceneRenderer.release.
 */
package com.cyvalin.zero

import android.media.MediaPlayer
import android.os.Handler
import android.view.View
import kotlin.jvm.internal.Ref

class BuildInlineAudioDetachListener(
    val ui: Handler,
    val ticker: BuildInlineAudioTicker,
    val player: Ref.ObjectRef<MediaPlayer?>,
    val preparing: Ref.BooleanRef,
    val ready: Ref.BooleanRef
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    override fun onViewDetachedFromWindow(v: View) { SceneRenderer.release(ui, ticker, player, preparing, ready) }
}
