/*
 * Both views come from ArrayAdapter's stock inflation and then pass through themed, which restyles
 * the TextView in place; popup rows are then styled again against the spinner's current selection.
 */
package com.cyvalin.zero

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.core.graphics.ColorUtils

// Themes both the collapsed view and the popup's item views with the app palette.
// The currently selected item gets a checkmark, bold text and an accent fill.
class ThemedSpinnerAdapter(
    private val labels: ArrayList<String>,
    private val renderer: SceneRenderer,
    private val spinner: Spinner,
    activity: Activity,
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, labels) {
    /**
     * The cast relies on the row layout's root being a TextView, as simple_spinner_item's is.
     */
    private fun themed(view: View): TextView = (view as TextView).apply {
        setTextColor(renderer.cInk)
        setBackgroundColor(renderer.cCard)
        textSize = if (renderer.tvMode) 23f else 16f
        setPadding(renderer.dp(12), renderer.dp(12), renderer.dp(12), renderer.dp(12))
        minHeight = renderer.dp(48)
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        themed(super.getView(position, convertView, parent))
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = themed(super.getDropDownView(position, convertView, parent))
        // Rows can be recycled through convertView, so text and typeface are set on every bind
        // rather than only for the selected row.
        val isSelected = position == spinner.selectedItemPosition
        view.text = if (isSelected) "✓  ${labels[position]}" else labels[position]
        view.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
        // Accent at alpha 102 of 255, about 40%, blended over the card colour; selected, focused
        // and pressed rows all share this drawable.
        val selected = ColorDrawable(
            ColorUtils.compositeColors(renderer.withAlpha(renderer.cAccent, 102), renderer.cCard)
        )
        view.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_selected), selected)
            addState(intArrayOf(android.R.attr.state_focused), selected)
            addState(intArrayOf(android.R.attr.state_pressed), selected)
            // A StateListDrawable uses the first matching entry and an empty state set matches
            // anything, so this fallback must stay last.
            addState(IntArray(0), ColorDrawable(renderer.cCard))
        }
        return view
    }
}
