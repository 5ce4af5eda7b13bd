/*
 * Keeps a caption in step with a SeekBar whose range is offset by min.
 */
package com.cyvalin.zero

import android.widget.SeekBar
import android.widget.TextView

// The slider's caption always shows the value it's set to.
class SliderChangeListener(
    private val caption: TextView?,
    private val label: String,
    private val min: Int
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        sb: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
        // fromUser is ignored, so programmatic changes update the caption too; with min 10 and
        // progress 5 it shows "label: 15". A null caption makes this a no-op.
        caption?.text = "$label: ${min + progress}"
    }

    override fun onStartTrackingTouch(sb: SeekBar) = Unit

    override fun onStopTrackingTouch(sb: SeekBar) = Unit
}
