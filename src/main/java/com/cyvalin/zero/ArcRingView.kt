/*
 * Draws a stroked track along the full ring or gauge path, then an arc over it whose sweep is the
 * track's sweep times frac. Both strokes share one oval, inset by half the stroke width. Paints
 * are set up once at construction, and onDraw only recomputes the geometry and the arc's color or
 * shader.
 */
package com.cyvalin.zero

import android.app.Activity
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.min

// Ring (full circle) or gauge (270° arc) filled to frac; without a tone the
// ring uses the accent gradient.
class ArcRingView(private val sw: Float, private val renderer: SceneRenderer, private val gauge: Boolean, private val frac: Float, private val tone: Int?, activity: Activity) : View(activity) {
  private val track: Paint
  private val arc: Paint
  private val oval = RectF()
  init {
    track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = sw; color = renderer.cSurface2; strokeCap = if (gauge) Paint.Cap.ROUND else Paint.Cap.BUTT }
    // A full ring (frac at least 1) uses butt caps because its ends meet, while partial arcs and
    // gauges end in round caps.
    arc = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = sw; strokeCap = if (frac >= 1f && !gauge) Paint.Cap.BUTT else Paint.Cap.ROUND }
  }
  override fun onDraw(c: Canvas) {
    val size = min(width, height).toFloat()
    if (size < renderer.dpF(8f)) return
    // The radius is inset by half the stroke so the stroke stays inside the view: a 100px view
    // with sw 10 gives r 45.
    val cx = width / 2f; val cy = height / 2f; val r = size / 2f - sw / 2f
    oval.set(cx - r, cy - r, cx + r, cy + r)
    // Angles run clockwise from three o'clock, so the gauge starts at lower left and leaves the
    // bottom quarter open, while the ring starts at the top.
    val start = if (gauge) 135f else -90f; val sweep = if (gauge) 270f else 360f
    c.drawArc(oval, start, sweep, false, track)
    if (frac <= 0f) return
    if (tone != null || gauge) {
      arc.shader = null; arc.color = tone ?: renderer.cAccent
    } else {
      // The opaque color keeps the paint's alpha from fading the gradient.
      arc.color = 0xFF000000.toInt()
      arc.shader = LinearGradient(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f, renderer.cAccent, renderer.cAccent2, Shader.TileMode.CLAMP)
    }
    c.drawArc(oval, start, sweep * frac, false, arc)
  }
}
