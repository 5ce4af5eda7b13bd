/*
 * Gives capability subclasses shared helpers for dp-to-pixel sizing, a private capture folder,
 * query-value encoding and one common screen look: a padded vertical column of centered labels and
 * buttons. Every screen goes through fill, which clears ctx.host before adding a single column, so
 * each call replaces whatever was showing. The permission gate runs its callback at once if access
 * is already granted; otherwise it shows the settings prompt, asks, and then runs the callback or
 * shows the prompt again.
 */
package com.cyvalin.zero

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.io.File
import java.net.URLEncoder

/** The plumbing shared by every capability. */
abstract class MedCaptureBase : NativeBridge.Capability {

    /** Screen density -- px per dp. Views are laid out in dp. */
    protected fun dens(ctx: NativeBridge.Ctx) = ctx.activity.resources.displayMetrics.density

    /** The standard capture folder, created if missing. */
    protected fun capDir(ctx: NativeBridge.Ctx): File =
        File(ctx.activity.filesDir, "cap").also { it.mkdirs() }

    /** URL-encode, so a value cannot break the query it travels in. */
    protected fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // ── Shared screen style: label / buttons -- one set, so captures match. ───

    protected fun column(ctx: NativeBridge.Ctx) = LinearLayout(ctx.activity).apply {
        // Converts 16 dp to whole pixels, truncating; at density 2.0 this gives 32 px on every
        // side.
        val p = (16 * dens(ctx)).toInt()
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(p, p, p, p)
    }

    protected fun label(ctx: NativeBridge.Ctx, text: String, size: Float = 15f) =
        TextView(ctx.activity).apply {
            this.text = text
            setTextColor(Color.parseColor("#33425A"))
            gravity = Gravity.CENTER
            val p = (10 * dens(ctx)).toInt(); setPadding(p, p, p, p)
            textSize = size
        }

    protected fun button(ctx: NativeBridge.Ctx, text: String) =
        Button(ctx.activity).apply {
            this.text = text
            isAllCaps = false
        }

    protected fun fill(ctx: NativeBridge.Ctx, v: LinearLayout) {
        // Clearing first keeps at most one screen in the host; the column spans the full width and
        // is only as tall as its content.
        ctx.host.removeAllViews()
        ctx.host.addView(v, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    /** Say something and stop, waiting. */
    protected fun message(ctx: NativeBridge.Ctx, text: String) {
        fill(ctx, column(ctx).apply { addView(label(ctx, text)) })
    }

    // ── Permission gates: ask, and say why in plain words. ──────

    protected fun needPerm(ctx: NativeBridge.Ctx, human: String) {
        val col = column(ctx).apply {
            addView(label(ctx, "$human access is off.\n\n" +
                "Zero needs it for this test. Turn it on, then come back and try again."))
            addView(button(ctx, "Open settings").apply {
                setOnClickListener {
                    // A failed settings launch, such as ActivityNotFoundException, is swallowed,
                    // so the tap does nothing instead of crashing.
                    runCatching {
                        ctx.activity.startActivity(Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", ctx.activity.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            })
        }
        fill(ctx, col)
    }

    protected fun gate(ctx: NativeBridge.Ctx, perm: String, human: String, ok: () -> Unit) {
        // When access is already granted, ok runs synchronously and no prompt is drawn.
        if (ContextCompat.checkSelfPermission(ctx.activity, perm) == PackageManager.PERMISSION_GRANTED) {
            ok()
        } else {
            // The prompt is drawn before the request so the screen explains the wait while the
            // system dialog is open; a refusal draws it again, leaving the settings button as the
            // way forward.
            needPerm(ctx, human)
            ctx.requestPermission(perm) { granted -> if (granted) ok() else needPerm(ctx, human) }
        }
    }

}
