package com.cyvalin.zero

import android.widget.Button
import android.widget.TextView

internal class ComposerDictationDisplay internal constructor(
	internal val statusView: TextView,
	internal val transcriptView: TextView,
	internal val doneButton: Button,
) : Function3<String, String, Boolean, Unit> {

	/**
	 * Status and transcript are both Strings, so keep their order aligned with
	 * showDictation.
	 */
	override fun invoke(status: String, transcript: String, active: Boolean) {
		SceneRenderer.showDictation(statusView, transcriptView, doneButton, status, transcript, active)
	}
}
