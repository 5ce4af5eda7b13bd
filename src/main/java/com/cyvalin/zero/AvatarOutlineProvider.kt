package com.cyvalin.zero

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// Circular outline used to clip the avatar image.
class AvatarOutlineProvider : ViewOutlineProvider() {
  /**
   * The oval spans the view's current bounds, so it follows any size change.
   */
  override fun getOutline(v: View, o: Outline) = o.setOval(0, 0, v.width, v.height)
}
