/*
 * One paint is reused for both shapes, switching style and color between the fill and the stroke.
 * Geometry scales with the shorter bound side; only the stroke width comes from renderer.dpF.
 */
package com.cyvalin.zero

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable

// Check mark stroked over a filled disk.
class CheckDrawable(private val diskInk: Int, private val foregroundInk: Int, private val renderer: SceneRenderer) : android.graphics.drawable.Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  override fun draw(c: Canvas) {
    val cx = bounds.exactCenterX(); val cy = bounds.exactCenterY()
    val r = Math.min(bounds.width(), bounds.height()) / 2f
    paint.style = Paint.Style.FILL; paint.color = diskInk
    c.drawCircle(cx, cy, r, paint)
    paint.style = Paint.Style.STROKE; paint.color = foregroundInk
    paint.strokeWidth = renderer.dpF(2.2f)
    paint.strokeCap = Paint.Cap.ROUND
    val path = Path()
    // Check points are fractions of the radius: with r = 20 the stroke runs from (cx-8.6, cy) down
    // to (cx-2, cy+6), then up to (cx+9, cy-6).
    path.moveTo(cx - r * 0.43f, cy)
    path.lineTo(cx - r * 0.1f, cy + r * 0.3f)
    path.lineTo(cx + r * 0.45f, cy - r * 0.3f)
    c.drawPath(path, paint)
  }
  /**
   * Alpha and the color filter go on the shared paint, so they affect the disk and the mark alike.
   */
  override fun setAlpha(alpha: Int) { paint.alpha = alpha }
  override fun setColorFilter(cf: android.graphics.ColorFilter?) { paint.colorFilter = cf }
  @Deprecated("Deprecated in Java")
  override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
