/*
 * Turns remote pointer, scroll, key and text events into input on a target view and draws a cursor
 * on that view's overlay. Motion events carry cumulative x, y and scroll totals, so apply moves by
 * the difference from the last totals and skips events whose seq is not newer. Press, release, tap
 * and cancel become single-pointer touch events at the cursor through touch, while key and text go
 * to the caller's callbacks. Motion marked as following a command not yet applied is held until
 * that command arrives. begin, end or a missing or zero-sized view clears all state.
 */
package com.cyvalin.zero

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject

class ZeroInputSurface {
    private var root: View? = null
    /**
     * Highest seq whose position was applied; -1 lets a first event with seq 0 through.
     */
    private var seq = -1L
    /**
     * Highest seq of a non-motion event applied since the last reset.
     */
    private var commandSeq = 0L
    /**
     * Only the newest waiting motion is kept; it is replayed once commandSeq catches up.
     */
    private var deferredMotion: JSONObject? = null
    private var x = 0f
    private var y = 0f
    /**
     * Last cumulative totals applied; the next motion moves by the difference from these.
     */
    private var totalX = 0.0
    private var totalY = 0.0
    private var scrollX = 0.0
    private var scrollY = 0.0
    /**
     * Down time of the current gesture, reused by each touch event until the next ACTION_DOWN.
     */
    private var down = 0L
    private var pressed = false
    private val cursor = object : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // A black 7 dp circle behind a white 5 dp circle at the cursor position.
        override fun draw(c: Canvas) {
            val density = root?.resources?.displayMetrics?.density ?: 1f
            paint.color = Color.BLACK; c.drawCircle(x, y, density * 7f, paint)
            paint.color = Color.WHITE; c.drawCircle(x, y, density * 5f, paint)
        }
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    fun reset() {
        // A held press is cancelled before the view is dropped, so its touch stream gets an end.
        if (pressed) touch(MotionEvent.ACTION_CANCEL); pressed = false
        root?.overlay?.remove(cursor); root = null
        // Totals return to zero, so the first motion after a reset is measured from zero.
        totalX = 0.0; totalY = 0.0; scrollX = 0.0; scrollY = 0.0; seq = -1; commandSeq = 0
        deferredMotion = null
    }

    fun apply(
        v: JSONObject,
        surface: View?,
        key: (String) -> Boolean,
        text: (String) -> Boolean,
    ): Boolean {
        val kind = v.optString("kind")
        if (kind == "begin" || kind == "end") { reset(); return true }
        // Motion recorded after a command that has not been applied yet waits for that command.
        if (kind == "motion" && v.optLong("after") > commandSeq) {
            val sequence = v.optLong("seq")
            // Of several waiting motions the highest seq wins, since each carries full totals.
            if (sequence > (deferredMotion?.optLong("seq") ?: -1L)) deferredMotion = v
            return true
        }
        // A view with no size cannot place the cursor, so everything is cleared and the event is
        // refused.
        if (surface == null || surface.width <= 0 || surface.height <= 0) { reset(); return false }
        // On a new view the cursor restarts at its center and a press held on the old view is
        // cancelled.
        if (root != surface) {
            if (pressed) touch(MotionEvent.ACTION_CANCEL); pressed = false
            root?.overlay?.remove(cursor); root = surface
            x = surface.width / 2f; y = surface.height / 2f
            cursor.setBounds(0, 0, surface.width, surface.height); surface.overlay.add(cursor)
        }
        val sequence = v.optLong("seq", -1)
        // A stale or repeated seq skips the position update, but a command in the same event is
        // still applied.
        if (sequence > seq) {
            val targetX = v.optDouble("x"); val targetY = v.optDouble("y")
            val targetScrollX = v.optDouble("sx"); val targetScrollY = v.optDouble("sy")
            // Non-finite or huge values reject the whole event before any state changes.
            if (listOf(targetX, targetY, targetScrollX, targetScrollY).any { !it.isFinite() || abs(it) >= 1e9 }) return false
            // 1000 units span the view's width: on a 1920-pixel view scale is 1.92, so x totals
            // moving from 50 to 100 shift the cursor 96 pixels, clamped to the view.
            val scale = surface.width.coerceAtLeast(1) / 1000f
            x = (x + ((targetX - totalX) * scale).toFloat()).coerceIn(0f, (surface.width - 1).toFloat())
            y = (y + ((targetY - totalY) * scale).toFloat()).coerceIn(0f, (surface.height - 1).toFloat())
            val scrollDeltaX = (targetScrollX - scrollX).toFloat()
            val scrollDeltaY = (targetScrollY - scrollY).toFloat()
            totalX = targetX; totalY = targetY; scrollX = targetScrollX; scrollY = targetScrollY
            seq = sequence.also { cursor.invalidateSelf() }
            // A held press follows the cursor as a drag.
            if (pressed) touch(MotionEvent.ACTION_MOVE)
            // Scroll goes out as a mouse ACTION_SCROLL at the cursor, with the change in scroll
            // totals as axis values.
            if (scrollDeltaX != 0f || scrollDeltaY != 0f) {
                val properties = arrayOf(MotionEvent.PointerProperties().apply {
                    id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE
                })
                val coordinates = arrayOf(MotionEvent.PointerCoords().apply {
                    this.x = this@ZeroInputSurface.x; this.y = this@ZeroInputSurface.y
                    setAxisValue(MotionEvent.AXIS_HSCROLL, scrollDeltaX)
                    setAxisValue(MotionEvent.AXIS_VSCROLL, scrollDeltaY)
                })
                val now = SystemClock.uptimeMillis()
                val event = MotionEvent.obtain(
                    now, now, MotionEvent.ACTION_SCROLL, 1, properties, coordinates,
                    0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0,
                )
                try { surface.dispatchGenericMotionEvent(event) } finally { event.recycle() }
            }
        }
        // press and tap report what dispatchTouchEvent returned; tap sends down then up and
        // reports only the up.
        val accepted = when (kind) {
            "motion" -> true
            "press" -> { pressed = true; touch(MotionEvent.ACTION_DOWN) }
            "release" -> { if (pressed) touch(MotionEvent.ACTION_UP); pressed = false; true }
            "cancel" -> { if (pressed) touch(MotionEvent.ACTION_CANCEL); pressed = false; true }
            "tap" -> { touch(MotionEvent.ACTION_DOWN); touch(MotionEvent.ACTION_UP) }
            "key" -> key(v.optString("value"))
            "text" -> text(v.optString("value"))
            else -> false
        }
        if (kind != "motion") {
            // A missing seq reads as -1 and leaves commandSeq unchanged; a held motion whose after
            // is now covered is cleared and applied recursively.
            commandSeq = max(commandSeq, sequence)
            deferredMotion?.takeIf { it.optLong("after") <= commandSeq }?.let {
                deferredMotion = null; apply(it, surface, key, text)
            }
        }
        return accepted
    }
    /**
     * Builds a one-pointer touchscreen event at the cursor; without a root nothing is sent and
     * false is returned.
     */
    private fun touch(action: Int): Boolean {
        val target = root ?: return false
        val now = SystemClock.uptimeMillis()
        // Only ACTION_DOWN starts a new down time, so move, up and cancel stay in the same
        // gesture.
        if (action == MotionEvent.ACTION_DOWN) down = now
        val event = MotionEvent.obtain(down, now, action, x, y, 0)
        event.source = InputDevice.SOURCE_TOUCHSCREEN
        return try { target.dispatchTouchEvent(event) } finally { event.recycle() }
    }
}
