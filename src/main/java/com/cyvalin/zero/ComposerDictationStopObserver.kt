/*
 * Ties dictation teardown to the lifecycle. When the observed owner stops, it calls
 * SceneRenderer.dismissDictation with the attempt counter, session holder, observer holder,
 * renderer, panel, mic button and lifecycle it was built with. It must be added to a Lifecycle
 * with addObserver before any stop can reach it.
 */
package com.cyvalin.zero

import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import kotlin.jvm.internal.Ref

class ComposerDictationStopObserver internal constructor(
	internal val attempt: Ref.IntRef,
	internal val session: Ref.ObjectRef<ComposerDictation?>,
	internal val stopObserver: Ref.ObjectRef<DefaultLifecycleObserver?>,
	internal val renderer: SceneRenderer,
	internal val panel: LinearLayout,
	internal val mic: ImageButton,
	internal val lifecycle: Lifecycle,
) : DefaultLifecycleObserver {

	/**
	 * onCreate through onStart defer to DefaultLifecycleObserver's defaults, which do nothing.
	 */
	override fun onCreate(owner: LifecycleOwner) {
		super.onCreate(owner)
	}

	override fun onDestroy(owner: LifecycleOwner) {
		super.onDestroy(owner)
	}

	override fun onPause(owner: LifecycleOwner) {
		super.onPause(owner)
	}

	override fun onResume(owner: LifecycleOwner) {
		super.onResume(owner)
	}

	override fun onStart(owner: LifecycleOwner) {
		super.onStart(owner)
	}

	/**
	 * onPause does not dismiss; only onStop does. The argument list matches
	 * ComposerDictationDismiss's dismiss call.
	 */
	override fun onStop(owner: LifecycleOwner) {
		// While the observer stays registered, each ON_STOP repeats this call.
		SceneRenderer.dismissDictation(attempt, session, stopObserver, renderer, panel, mic, lifecycle)
	}
}
