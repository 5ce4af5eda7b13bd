/*
 * Renders a JSON node list on a canvas scaled from design units to the view width, and measuring
 * derives the height from the design's aspect ratio. Image nodes are requested at construction.
 * Each result is stored by node index through a weak reference and triggers a redraw, so a
 * callback that arrives after the view is gone does nothing. Loading and drawing both stop at the
 * first 256 nodes, so the picture indices match the drawn nodes. Positions, sizes and opacity are
 * read through fArtboardNum, with a default and bounds given for each.
 */
package com.cyvalin.zero

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.SparseArray
import android.view.View
import java.lang.ref.WeakReference
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

// Design preview: draws boxes, text and images given in design coordinates,
// scaled to the view's actual width.
class ArtboardView(private val renderer: SceneRenderer, private val node: JSONObject, private val nodes: JSONArray, private val designWidth: Float, private val designHeight: Float, activity: Activity) : View(activity) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val pictures = SparseArray<Bitmap>() // node index -> loaded image
  init {
    // The whole preview is one accessibility node.
    contentDescription = if (renderer.prop(node, "label").length == 0) "Design preview" else renderer.prop(node, "label")
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    val ref = WeakReference(this)
    val n = minOf(256, nodes.length())
    for (i in 0 until n) {
      val child = nodes.optJSONObject(i) ?: continue
      if (child.optString("type") == "image") {
        renderer.loadBitmap(renderer.prop(child, "src")) { bmp ->
          ref.get()?.let {
            it.pictures.put(i, bmp)
            it.invalidate()
          }
        }
      }
    }
  }

  // Height follows the design's aspect ratio.
  override fun onMeasure(ws: Int, hs: Int) {
    // Without a positive width from the parent, the width falls back to renderer.dp of the design
    // width.
    val w = MeasureSpec.getSize(ws).takeIf { it > 0 } ?: renderer.dp(designWidth.toInt())
    // A 720px width with a 360×640 design gives 1280px, and the height is never below 1px.
    val h = (w * designHeight / designWidth).toInt().coerceAtLeast(1)
    setMeasuredDimension(w, h)
  }

  override fun onDraw(c: Canvas) {
    super.onDraw(c)
    // One factor for both axes keeps the design's proportions: a 1080px view for a 360-wide design
    // gives s = 3.
    val s = width / designWidth
    c.save()
    c.scale(s, s)
    // The clip keeps nodes that extend past the design bounds from drawing outside it.
    c.clipRect(0f, 0f, designWidth, designHeight)
    c.drawColor(renderer.color(renderer.prop(node, "bg"), Color.WHITE))
    val n = minOf(256, nodes.length())
    for (i in 0 until n) {
      val k = nodes.optJSONObject(i) ?: continue
      val x = fArtboardNum(renderer, k, "x", 0f, -4096f, 4096f)
      val y = fArtboardNum(renderer, k, "y", 0f, -4096f, 4096f)
      val w = fArtboardNum(renderer, k, "w", 100f, 0f, 4096f)
      val h = fArtboardNum(renderer, k, "h", 40f, 0f, 4096f)
      // Resetting per node stops a previous node's typeface, text size or alpha from carrying
      // over.
      paint.reset()
      paint.isAntiAlias = true
      val alpha = fArtboardNum(renderer, k, "opacity", 1f, 0f, 1f)
      when (k.optString("type")) {
        "column" -> {
          // Alpha is set after color because assigning color also replaces alpha; opacity 0.5
          // gives 127.
          paint.color = renderer.color(renderer.prop(k, "bg"), 0xFFE5E7EB.toInt()); paint.alpha = (alpha * 255).toInt()
          val rect = RectF(x, y, x + w, y + h)
          if (renderer.prop(k, "shape") == "ellipse") c.drawOval(rect, paint) else {
            val r = fArtboardNum(renderer, k, "r", 0f, 0f, 1024f)
            c.drawRoundRect(rect, r, r, paint)
          }
        }
        "eyebrow", "text", "heading" -> {
          paint.color = renderer.color(renderer.prop(k, "ink"), 0xFF172033.toInt()); paint.alpha = (alpha * 255).toInt()
          paint.textSize = fArtboardNum(renderer, k, "font_size", 24f, 6f, 160f)
          val family = when (renderer.prop(k, "font_family")) { "serif" -> "serif"; "mono" -> "monospace"; else -> "sans-serif" }
          paint.typeface = android.graphics.Typeface.create(family, if (renderer.prop(k, "weight") == "bold") android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
          // At most 24 lines are drawn. The first baseline sits one textSize below y and later
          // ones step 1.2×textSize, so size 20 gives baselines at y+20, y+44 and y+68.
          for ((l, line) in renderer.prop(k, "value").split('\n').take(24).withIndex()) c.drawText(line, x, y + paint.textSize + l * paint.textSize * 1.2f, paint)
        }
        "image" -> {
          val bmp = pictures[i] ?: continue  // nothing drawn until the image has loaded
          // Zero-size boxes are skipped, which also avoids a zero scale.
          if (w <= 0f || h <= 0f) continue
          // Scale into the node box: "contain" fits inside, otherwise cover, clipped to the box.
          val s = if (renderer.prop(k, "fit") == "contain") min(w / bmp.width, h / bmp.height) else maxOf(w / bmp.width, h / bmp.height)
          val sw = bmp.width * s; val sh = bmp.height * s
          c.save()
          c.clipRect(x, y, x + w, y + h)
          paint.alpha = (alpha * 255).toInt()
          // The destination rect is centered in the node box.
          c.drawBitmap(bmp, null, RectF(x + (w - sw) / 2, y + (h - sh) / 2, x + (w + sw) / 2, y + (h + sh) / 2), paint)
          c.restore()
        }
      }
    }
    // This undoes the design scale and clip set before the node loop.
    c.restore()
  }
}
