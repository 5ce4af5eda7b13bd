/*
 * Plain RecyclerView holder wrapping one pager page's FrameLayout.
 */
package com.cyvalin.zero

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

class PagerViewHolder(layout: FrameLayout) : RecyclerView.ViewHolder(layout)
