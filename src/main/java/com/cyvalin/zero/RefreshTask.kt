/*
 * A Runnable that reschedules itself on the status view; a settings error, when one is set, is
 * shown in place of the media status.
 */
package com.cyvalin.zero

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Refreshes the status (and the details, while shown) once a second until the dialog closes.
internal class RefreshTask(
    private val dialog: AlertDialog,
    private val status: TextView,
    private val settingsError: Ref.ObjectRef<String?>,
    private val media: CallHost,
    private val details: TextView,
    private val rates: Ref.ObjectRef<CallHost.Rates?>
) : Runnable {
    override fun run() {
        // Returning here without reposting is what ends the loop.
        if (!dialog.isShowing) return
        status.text = settingsError.element ?: media.mediaStatus()
        if (details.visibility == View.VISIBLE) {
            // The Rates object is created on the first details update and kept in the shared ref,
            // so later runs pass the same instance.
            details.text = media.statistics(rates.element ?: CallHost.Rates().also { rates.element = it })
        }
        status.postDelayed(this, 1_000)
    }
}
