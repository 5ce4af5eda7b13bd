/*
 * Keeps a pager's lazily built pages and indicators in step with paging. While a scroll shows two
 * pages, both are given content. On selection, focus leaves the old page, the new page gets
 * content and focus scope, and progress and bars repaint. Near the end, more pages are requested,
 * with selected holding the current index between calls.
 */
package com.cyvalin.zero

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PagerPageChangeCallback(
    val selected: Ref.IntRef,
    val pages: List<FrameLayout>,
    val renderer: SceneRenderer,
    val nodes: List<JSONObject>,
    val ticks: LinearLayout,
    val bar: View,
    val tickHost: PagerTickHost,
    val wrap: FrameLayout,
    val moreSrc: Ref.ObjectRef<String?>,
    val loadingMore: Ref.BooleanRef,
    val lazyContent: Boolean,
    val pager: ViewPager2
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
        if (offsetPixels > 0) {
            SceneRenderer.ensureContent(pages, renderer, nodes, position)
            SceneRenderer.ensureContent(pages, renderer, nodes, position + 1)
            SceneRenderer.scopeFocus(pages, selected.element)
        }
    }
    override fun onPageSelected(position: Int) {
        pages.getOrNull(selected.element)?.clearFocus()
        selected.element = position
        SceneRenderer.ensureContent(pages, renderer, nodes, position)
        SceneRenderer.scopeFocus(pages, position)
        SceneRenderer.paintProgress(ticks, bar, tickHost, wrap, pages, position)
        SceneRenderer.paintBars(nodes, renderer, position)
        // With 10 pages, selecting position 8 or 9 calls loadMore, which receives moreSrc and
        // loadingMore.
        if (position >= pages.size - 2) SceneRenderer.loadMore(moreSrc, loadingMore, renderer, pages, nodes, lazyContent, pager, ticks, bar, tickHost, wrap)
    }
}
