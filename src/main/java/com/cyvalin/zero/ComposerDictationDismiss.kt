package com.cyvalin.zero

import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle

import kotlin.jvm.internal.Ref

/**
 * Makes the same dismiss call, with the same arguments, as
 * ComposerDictationStopObserver.onStop, so an explicit dismiss and a lifecycle stop share
 * one path.
 */
internal class ComposerDictationDismiss internal constructor(
	internal val attempt: Ref.IntRef,
	internal val session: Ref.ObjectRef<ComposerDictation?>,
	internal val stopObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
	internal val renderer: SceneRenderer,
	internal val panel: LinearLayout,
	internal val mic: ImageButton,
	internal val lifecycle: Lifecycle,
) : Function0<Unit> {

	override fun invoke() {
		SceneRenderer.dismissDictation(attempt, session, stopObserver, renderer, panel, mic, lifecycle)
	}
}
