package com.cyvalin.zero

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

// One page per item. Every position is its own view type, so each already-built
// page view gets its own holder and wrapper instead of being rebound into another.
class PageAdapter(private val pages: List<FrameLayout>, private val renderer: SceneRenderer) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = pages.size
    /**
     * Distinct view types keep the recycler from handing one page's holder to another position.
     */
    override fun getItemViewType(position: Int) = position
    /**
     * Left empty on purpose: each holder is created for exactly one page, so there is nothing to
     * rebind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val wrapper = FrameLayout(renderer.activity).apply {
            layoutParams = RecyclerView.LayoutParams(renderer.MATCH, renderer.MATCH)
        }
        // viewType equals the position, so this picks the holder's own page; a later holder for it
        // takes the page over.
        val view = pages[viewType]
        // Detach the page from any wrapper it was placed in before.
        (view.parent as? ViewGroup)?.removeView(view)
        wrapper.addView(view, FrameLayout.LayoutParams(renderer.MATCH, renderer.MATCH))
        return object : RecyclerView.ViewHolder(wrapper) {}
    }
}
