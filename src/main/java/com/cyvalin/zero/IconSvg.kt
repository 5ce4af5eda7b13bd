/*
 * Rasterises a small SVG subset into a square ARGB bitmap of the requested size, using a single
 * pull-parser pass with no DOM. Gradient and blur definitions are gathered into id-keyed maps as
 * they appear, and shapes are painted immediately. Each drawable element pushes a copy of the
 * inherited Style and pops it at its end tag, so attributes and transforms accumulate down the
 * tree. A url(#id) reference therefore resolves only if its definition came earlier in the text.
 */
package com.cyvalin.zero

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.Xml
import androidx.core.graphics.PathParser
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/** Bộ vẽ SVG tối giản cho icon — hỗ trợ element: path / ellipse /
 *  circle / rect / line / polygon / polyline / text, gradient (linear/radial, có stop opacity),
 *  transform (scale/translate), fill/stroke + opacity + stroke-width + linecap/linejoin,
 *  filter feGaussianBlur + viewBox scaling.
 *
 *  Không phải full SVG spec. */
object IconSvg {

    /**
     * Returns null when the text does not begin with an svg tag, when parsing or drawing throws,
     * or when nothing was painted.
     */
    fun render(svg: String, size: Int): Bitmap? {
        if (!svg.trimStart().startsWith("<svg")) return null
        return runCatching { draw(svg, size) }.getOrNull()
    }

    /**
     * Offset is the fraction from frac, so "50%" and "0.5" both give 0.5.
     */
    private class Stop(val offset: Float, val color: Int)
    /**
     * The stops list is shared with the grads map entry, so stops parsed after registration still
     * reach the shader.
     */
    private class Grad(
        val radial: Boolean,
        // linear: x1,y1,x2,y2 ; radial: cx,cy,r,0 — đều là tỉ lệ [0..1] của bounds
        val coords: FloatArray,
        val stops: MutableList<Stop>,
    )

    /**
     * Holds the inherited presentation state; the matrix maps user units to bitmap pixels.
     */
    private class Style(
        var fill: String = "#000",
        var fillOpacity: Float = 1f,
        var stroke: String = "none",
        var strokeOpacity: Float = 1f,
        var strokeWidth: Float = 1f,
        var cap: Paint.Cap = Paint.Cap.BUTT,
        var join: Paint.Join = Paint.Join.MITER,
        var filter: String = "",
        var fontSize: Float = 16f,
        var matrix: Matrix = Matrix(),
    ) {
        /**
         * Copies the Matrix because child transforms pre-concatenate in place and must not alter
         * the parent still on the stack.
         */
        fun copy(): Style = Style(fill, fillOpacity, stroke, strokeOpacity, strokeWidth, cap, join, filter, fontSize, Matrix(matrix))
    }

    /**
     * Styles are pushed only for tags outside defs, and END_TAG pops only outside defs, so the
     * pushes and pops stay paired.
     */
    private fun draw(svg: String, size: Int): Bitmap? {
        val grads = HashMap<String, Grad>()
        val blurs = HashMap<String, Float>()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(svg))

        val stack = ArrayList<Style>()
        var style = Style()
        var defsDepth = 0
        var curGradId: String? = null
        var curGrad: Grad? = null
        var curFilterId = ""
        // Text style and position are captured at the start tag and used by the following TEXT
        // event.
        var pendingText: Pair<Style, FloatArray>? = null  // (style, [x, y])
        // Prevents an empty or all-defs document from yielding a blank bitmap.
        var drewAnything = false

        while (true) {
            when (parser.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> {
                    val tag = parser.name ?: ""
                    when (tag) {
                        "defs" -> { defsDepth++; continue }
                        "linearGradient", "radialGradient" -> {
                            val radial = tag == "radialGradient"
                            curGradId = parser.getAttributeValue(null, "id")
                            // Default coordinates give a left-to-right linear gradient and a
                            // radial one centred with radius half the bounds width.
                            curGrad = Grad(
                                radial,
                                if (radial) floatArrayOf(frac(parser, "cx", 0.5f), frac(parser, "cy", 0.5f), frac(parser, "r", 0.5f), 0f)
                                else floatArrayOf(frac(parser, "x1", 0f), frac(parser, "y1", 0f), frac(parser, "x2", 1f), frac(parser, "y2", 0f)),
                                mutableListOf()
                            )
                            // A gradient without an id still collects its stops, but no url() can
                            // reach it.
                            if (curGradId != null) grads[curGradId] = curGrad
                            continue
                        }
                        "stop" -> {
                            // A stop outside a gradient is dropped because curGrad is null there.
                            curGrad?.stops?.add(
                                Stop(frac(parser, "offset", 0f),
                                     withOpacity(color(parser.getAttributeValue(null, "stop-color") ?: "#000"),
                                                 parser.getAttributeValue(null, "stop-opacity")?.toFloatOrNull() ?: 1f))
                            )
                            continue
                        }
                        "filter" -> { curFilterId = parser.getAttributeValue(null, "id") ?: ""; continue }
                        "feGaussianBlur" -> {
                            if (curFilterId.isNotEmpty()) {
                                // A missing or unparsable stdDeviation is stored as 0, which paint
                                // later treats as no blur.
                                blurs[curFilterId] = parser.getAttributeValue(null, "stdDeviation")?.toFloatOrNull() ?: 0f
                            }
                            continue
                        }
                        "svg" -> {
                            // viewBox scaling: tính scale từ size vs width của viewBox.
                            val vb = parser.getAttributeValue(null, "viewBox") ?: "0 0 512 512"
                            val parts = vb.trim().split(Regex("[\\s,]+"))
                            // Only the viewBox width drives the scale; its origin and height are
                            // ignored.
                            val vbW = parts.getOrNull(2)?.toFloatOrNull() ?: 512f
                            // chỉ scale uniform
                            val k = size.toFloat() / vbW
                            style.matrix.setScale(k, k)
                            // The svg element is pushed like any other element, so its END_TAG
                            // pops back to the unscaled style. Its presentation attributes (fill,
                            // stroke, stroke-width, ...) are inherited by every child.
                            stack.add(style)
                            style = style.copy()
                            applyStyle(parser, style)
                            continue
                        }
                    }
                    // các tag con (geometry) — chỉ vẽ khi đang ở ngoài defs
                    if (defsDepth != 0) continue
                    // Tags with no shape, such as g or text, still push a style here, so they act
                    // as groups whose attributes children inherit.
                    stack.add(style); style = style.copy()
                    applyStyle(parser, style)
                    val path = shapeOf(parser, tag)
                    if (path != null) {
                        paint(canvas, path, style, grads, blurs)
                        drewAnything = true
                    }
                    // The captured style is the one just pushed for this text element.
                    if (tag == "text") pendingText = Pair(style, floatArrayOf(num(parser, "x"), num(parser, "y")))
                }
                XmlPullParser.TEXT -> {
                    val t = parser.text?.trim().orEmpty()
                    // Whitespace-only text between tags is trimmed to empty and draws nothing.
                    pendingText?.let { (t0, xy) ->
                        if (t.isNotEmpty()) {
                            drawText(canvas, t, t0, xy)
                            drewAnything = true
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    val tag = parser.name ?: ""
                    when (tag) {
                        "defs" -> { defsDepth--; continue }
                        "linearGradient", "radialGradient" -> { curGrad = null; curGradId = null; continue }
                        "filter" -> { curFilterId = ""; continue }
                        "stop", "feGaussianBlur" -> continue
                    }
                    // The stack check keeps a stray end tag from popping past the root style.
                    if (defsDepth == 0 && stack.isNotEmpty()) {
                        if (parser.name == "text") pendingText = null
                        style = stack.removeAt(stack.lastIndex)
                    }
                }
            }
        }
        // The bitmap is discarded when no shape or text was drawn.
        return if (drewAnything) bmp else null
    }

    private fun applyStyle(p: XmlPullParser, s: Style) {
        fun attr(name: String) = p.getAttributeValue(null, name)
        attr("fill")?.let { s.fill = it }
        // fill-opacity is read before opacity, so fill-opacity 0.8 with opacity 0.5 ends as 0.4.
        attr("fill-opacity")?.toFloatOrNull()?.let { s.fillOpacity = it }
        attr("stroke")?.let { s.stroke = it }
        attr("stroke-opacity")?.toFloatOrNull()?.let { s.strokeOpacity = it }
        attr("stroke-width")?.toFloatOrNull()?.let { s.strokeWidth = it }
        // Group opacity multiplies into both channels, so nested opacities compound down the tree.
        attr("opacity")?.toFloatOrNull()?.let { s.fillOpacity *= it; s.strokeOpacity *= it }
        // giá trị khác giữ nguyên cap/join kế thừa
        when (attr("stroke-linecap")) { "round" -> s.cap = Paint.Cap.ROUND; "square" -> s.cap = Paint.Cap.SQUARE }
        when (attr("stroke-linejoin")) { "round" -> s.join = Paint.Join.ROUND; "bevel" -> s.join = Paint.Join.BEVEL }
        attr("filter")?.let { s.filter = it }
        attr("font-size")?.toFloatOrNull()?.let { s.fontSize = it }
        // Transforms pre-concatenate, so within one attribute the rightmost function acts on
        // points first, as SVG requires.
        attr("transform")?.let {
            // chỉ hỗ trợ translate / scale
            Regex("(translate|scale)\\(([^)]*)\\)").findAll(it).forEach { m ->
                val parts = m.groupValues[2].trim().split(Regex("[\\s,]+")).mapNotNull { p2 -> p2.toFloatOrNull() }
                // A single-argument scale is uniform, and a one-argument translate moves only
                // along x.
                when (m.groupValues[1]) {
                    "translate" -> s.matrix.preTranslate(parts.getOrElse(0){0f}, parts.getOrElse(1){0f})
                    "scale" -> s.matrix.preScale(parts.getOrElse(0){1f}, parts.getOrElse(1){parts.getOrElse(0){1f}})
                }
            }
        }
    }

    /**
     * Returns null for unknown tags and for unparsable path data, so nothing is painted for them.
     */
    private fun shapeOf(p: XmlPullParser, tag: String): Path? = when (tag) {
        "path" -> p.getAttributeValue(null, "d")?.let { runCatching { PathParser.createPathFromPathData(it) }.getOrNull() }
        "circle" -> Path().also { it.addCircle(num(p, "cx"), num(p, "cy"), num(p, "r"), Path.Direction.CW) }
        "ellipse" -> Path().also { c -> val cx = num(p, "cx"); val cy = num(p, "cy"); val rx = num(p, "rx"); val ry = num(p, "ry")
            // A missing rx or ry reads as 0 through num, which gives a degenerate oval.
            c.addOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW) }
        "rect" -> Path().also { c -> val x = num(p, "x"); val y = num(p, "y"); val w = num(p, "width"); val h = num(p, "height")
            // Either corner radius falls back to the other, so rx="4" alone rounds both axes by 4.
            val rx = p.getAttributeValue(null, "rx")?.toFloatOrNull() ?: p.getAttributeValue(null, "ry")?.toFloatOrNull() ?: 0f
            val ry = p.getAttributeValue(null, "ry")?.toFloatOrNull() ?: rx
            c.addRoundRect(RectF(x, y, x + w, y + h), rx, ry, Path.Direction.CW) }
        "line" -> Path().also { it.moveTo(num(p, "x1"), num(p, "y1")); it.lineTo(num(p, "x2"), num(p, "y2")) }
        "polygon", "polyline" -> {
            // Commas and whitespace both split the list, so "0,0 10,0 10,10" yields six numbers.
            val pts = (p.getAttributeValue(null, "points") ?: "").trim().split(Regex("[\\s,]+")).mapNotNull { it.toFloatOrNull() }
            // At least one full point pair is required, and a trailing unpaired number is skipped
            // by the loop bound.
            if (pts.size < 4) null else Path().also { c ->
                c.moveTo(pts[0], pts[1]); var i = 2; while (i + 1 < pts.size) { c.lineTo(pts[i], pts[i+1]); i += 2 }
                if (tag == "polygon") c.close()
            }
        }
        else -> null
    }

    /**
     * Gradient geometry uses the bounds of the transformed path, so gradient units match
     * objectBoundingBox.
     */
    private fun paint(canvas: Canvas, raw: Path, s: Style, grads: Map<String, Grad>, blurs: Map<String, Float>) {
        // user units → px qua matrix tích luỹ
        val scale = s.matrix.mapRadius(1f)
        val path = Path(raw); path.transform(s.matrix)
        val bounds = RectF(); path.computeBounds(bounds, true)
        // The blur applies only when filter names a known id whose stdDeviation is above zero.
        val blurRadius = urlId(s.filter)?.let { blurs[it] }?.takeIf { it > 0f }

        if (s.fill != "none") {
            // Fill and stroke each get their own Paint so shaders and styles do not leak between
            // the two passes.
            val pt = paintBase(blurRadius, scale)
            pt.style = Paint.Style.FILL
            if (setColorOrShader(pt, s.fill, s.fillOpacity, bounds, grads)) canvas.drawPath(path, pt)
        }
        if (s.stroke != "none") {
            val pt = paintBase(blurRadius, scale)
            pt.style = Paint.Style.STROKE
            pt.strokeWidth = s.strokeWidth * scale
            pt.strokeCap = s.cap
            pt.strokeJoin = s.join
            if (setColorOrShader(pt, s.stroke, s.strokeOpacity, bounds, grads)) canvas.drawPath(path, pt)
        }
    }

    private fun paintBase(blurRadius: Float?, scale: Float): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // stdDeviation × scale
            if (blurRadius != null) maskFilter = BlurMaskFilter(blurRadius * scale, BlurMaskFilter.Blur.NORMAL)
        }

    /** false → bỏ qua shape (vd: url() không tìm thấy gradient). */
    private fun setColorOrShader(pt: Paint, spec: String, opacity: Float, b: RectF, grads: Map<String, Grad>): Boolean {
        val id = urlId(spec)
        if (id == null) {
            pt.color = withOpacity(color(spec), opacity); return true
        }
        // Returning false skips only the fill or stroke that references a missing or stopless
        // gradient.
        val g = grads[id] ?: return false
        if (g.stops.isEmpty()) return false
        // Element opacity scales each stop's alpha, so a stop at 0.5 opacity under fill-opacity
        // 0.5 ends at about 0.25.
        val colors = g.stops.map { withOpacity(it.color, opacity) }.toIntArray()
        val positions = g.stops.map { it.offset }.toFloatArray()
        val c = g.coords
        val sh: Shader? = when {
            colors.size == 1 -> null  // single-stop: fallback màu duy nhất
            // Coordinates are fractions of the bounds: left 10 and width 80 with x1 0 and x2 1
            // span pixels 10 to 90.
            g.radial -> RadialGradient(b.left + c[0] * b.width(), b.top + c[1] * b.height(),
                (c[2] * b.width()).coerceAtLeast(1f), colors, positions, Shader.TileMode.CLAMP)
            else -> LinearGradient(b.left + c[0] * b.width(), b.top + c[1] * b.height(),
                b.left + c[2] * b.width(), b.top + c[3] * b.height(), colors, positions, Shader.TileMode.CLAMP)
        }
        // A single stop paints as a flat colour because the gradient shaders need at least two
        // colours.
        if (sh == null) pt.color = colors[0] else pt.shader = sh
        return true
    }

    private fun drawText(canvas: Canvas, s: String, st: Style, xy: FloatArray) {
        // Only the anchor point is transformed; glyphs are drawn upright, scaled only through
        // textSize.
        val pt0 = floatArrayOf(xy[0], xy[1]); st.matrix.mapPoints(pt0)
        val pt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = st.fontSize * st.matrix.mapRadius(1f)
            // A none or gradient fill falls back to opaque white, since text takes no shader here.
            color = if (st.fill == "none" || urlId(st.fill) != null) 0xFFFFFFFF.toInt()
                    else withOpacity(color(st.fill), st.fillOpacity)
        }
        // canh giữa chữ theo chiều dọc quanh y
        val bounds = Rect(); pt.getTextBounds(s, 0, s.length, bounds)
        // getTextBounds measures from the baseline, so exactCenterY is usually negative and
        // subtracting it moves the baseline down until the ink centres on y.
        canvas.drawText(s, pt0[0], pt0[1] - bounds.exactCenterY(), pt)
    }

    /**
     * "url(#glow)" yields "glow", and a plain colour yields null.
     */
    private fun urlId(spec: String): String? = Regex("^url\\(#([^)]+)\\)$").find(spec.trim())?.groupValues?.get(1)

    /**
     * A missing or unparsable attribute reads as 0.
     */
    private fun num(p: XmlPullParser, name: String): Float = p.getAttributeValue(null, name)?.trim()?.toFloatOrNull() ?: 0f

    /** Parse "54%" / "0.54" / "54" → fraction hoặc số tuyệt đối. */
    private fun frac(p: XmlPullParser, name: String, def: Float): Float {
        val raw = p.getAttributeValue(null, name)?.trim() ?: return def
        // "54%" gives 0.54, while "54" stays 54, so bare values are taken as fractions as written.
        return if (raw.endsWith("%")) raw.dropLast(1).toFloatOrNull()?.div(100f) ?: def
               else raw.toFloatOrNull() ?: def
    }

    private fun color(spec: String): Int {
        val s = spec.trim()
        // Only white and black are known names; any other non-hex word becomes opaque black.
        if (s == "white") return 0xFFFFFFFF.toInt()
        if (s == "black") return 0xFF000000.toInt()
        if (!s.startsWith("#")) return 0xFF000000.toInt()
        val h = s.substring(1)
        // Three-digit shorthand doubles each digit, so "#abc" becomes "aabbcc" and then
        // 0xFFAABBCC.
        val six = if (h.length == 3) h.fold(StringBuilder()) { sb, ch -> sb.append(ch).append(ch) }.toString() else h
        // The alpha is always forced to opaque, and unparsable hex becomes opaque black.
        return (0xFF000000L or (six.toLongOrNull(16) ?: 0L)).toInt()
    }

    /**
     * The existing alpha is scaled, not replaced: 0xFF336699 at 0.5 gives 127, so 0x7F336699.
     */
    private fun withOpacity(c: Int, o: Float): Int =
        (c and 0x00FFFFFF) or (((c ushr 24) * o.coerceIn(0f, 1f)).toInt().coerceIn(0, 255) shl 24)
}
