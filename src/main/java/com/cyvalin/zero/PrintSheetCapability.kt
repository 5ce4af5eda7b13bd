/*
 * Builds a sheet of cropped copies of one photo kept in the app's files directory, previews it,
 * and sends it to Android printing or writes it to a PDF. run parses the request, builds the
 * views, then defines local functions that share the parsed items, margin and gap. plan places
 * tiles in millimetres, and drawSheet paints them on any canvas given a mm-to-unit factor. The
 * preview, the print adapter and the export each call plan and drawSheet for their own page size.
 * Bitmap work runs on one executor thread; a generation counter and the dead flag keep stale or
 * late results out of the views. Print and export need the tiles from a finished render, so both
 * stay disabled until then.
 */
package com.cyvalin.zero

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.media.ExifInterface
import android.media.FaceDetector
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Lays out passport photos on one A4 or Letter sheet, shows a preview and
 * prints it through [PrintDocumentAdapter]. An optional export button saves
 * the same sheet as a PDF and hands its path on.
 *
 * Each photo is framed around the largest face found. With no face it frames
 * the centre of the photo, and says so.
 *
 * `paper` defaults to `A4`; `letter` picks US Letter.
 */
class PrintSheetCapability : MedCaptureBase() {

    /** One photo size and how many of it; a count of 0 fills the rest of the page. */
    private class Item(val w: Float, val h: Float, val count: Int)

    // ── sheet model (shared by layout, preview and the PDF) ──────────────

    private class Spot(val kind: Int, val x: Float, val y: Float)
    /**
     * Result of plan: every tile position, plus, per item index, how many were placed and how many
     * were wanted (all that fit, for count 0).
     */
    private class Plan(val spots: List<Spot>, val placed: IntArray, val wanted: IntArray)
    /**
     * Eye midpoint and eye distance in source-bitmap pixels; makeTile sizes and centres its crop
     * from them.
     */
    private class Face(val x: Float, val y: Float, val eyes: Float)

    /**
     * Setup runs once per call; the local functions and mutable vars below are shared by the click
     * listeners, the print adapter and the worker thread.
     */
    override fun run(ctx: NativeBridge.Ctx) {
        val activity = ctx.activity
        val file = ctx.prop("file")
        val filesDir = try { activity.filesDir?.canonicalPath.orEmpty() } catch (t: Throwable) { "" }
        val canon = try { File(file).canonicalPath } catch (t: Throwable) { "" }
        /**
         * Canonical paths resolve '..' and symbolic links, so a path climbing out of filesDir
         * fails the prefix test. The trailing '/' also rejects a sibling directory whose name
         * merely starts with filesDir. A failed canonicalisation gives an empty string, which also
         * fails.
         */
        val jail = file.isNotEmpty() && filesDir.isNotEmpty() &&
            canon.startsWith("$filesDir/") && File(canon).isFile
        if (!jail) {
            message(ctx, "This photo is not on this phone any more. Take it again."); return
        }

        /**
         * The size is used only if both numbers are within 10–150 mm; otherwise both defaults
         * apply.
         */
        val (pw, ph) = sizeMm(ctx.prop("photo"), 35f, 45f)
        val paperLetter = ctx.prop("paper").equals("letter", ignoreCase = true)
        /**
         * These millimetre sizes feed the preview and describe; printing and export take their
         * page size from the PrintAttributes media size instead.
         */
        val pageWmm = if (paperLetter) 215.9f else 210f
        val pageHmm = if (paperLetter) 279.4f else 297f
        val pagePrimary = if (paperLetter) PrintAttributes.MediaSize.NA_LETTER
                          else PrintAttributes.MediaSize.ISO_A4
        val paperName = if (paperLetter) "Letter" else "A4"

        /**
         * Unparseable or non-finite input falls back to the default before clamping, so "abc"
         * gives 5 mm and "99" gives 30.
         */
        val margin = num(ctx.prop("margin"), 5f).coerceIn(0f, 30f)
        val gap = num(ctx.prop("gap"), 2f).coerceIn(0f, 20f)
        val count = num(ctx.prop("count"), 0f).toInt().coerceIn(0, 200)
        /**
         * Share of the crop the head should fill; makeTile divides by it, so a larger value crops
         * tighter.
         */
        val head = num(ctx.prop("head"), 0.74f).coerceIn(0.5f, 0.9f)
        val title = ctx.prop("title").ifBlank { "Passport photos" }
        val resultUrl = ctx.prop("result")
        // where the exported sheet goes: a path starting with a single '/'.
        // Empty = no export button.
        val exportRoute = ctx.prop("export").takeIf { it.startsWith("/") && !it.startsWith("//") } ?: ""
        val exportLabel = ctx.prop("export_label").ifBlank { "Print on another device" }
        // the sheet composition can come from the `items` param
        // ("35x45:8;50x50:0" — mm:count, 0 = as many as fit). Without it
        // the photo size and count decide. Sizes outside 10–150 mm are
        // skipped so the placer never gets a nonsense size.
        val items = parseItems(ctx.prop("items")) ?: listOf(Item(pw, ph, count))

        val root = column(ctx)
        val status = label(ctx, "Preparing the sheet…")
        val preview = ImageView(activity).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.rgb(226, 230, 236))
            val p = (6 * dens(ctx)).toInt(); setPadding(p, p, p, p)
            contentDescription = "Preview of the $paperName sheet"
        }
        root.addView(status)
        root.addView(preview, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val adjust = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val closer = button(ctx, "Closer")
        val wider = button(ctx, "Wider")
        val up = button(ctx, "Up")
        val down = button(ctx, "Down")
        listOf(closer, wider, up, down).forEach { b ->
            adjust.addView(b, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        root.addView(adjust)

        val printBtn = button(ctx, "🖨 Print")
        printBtn.setTextSize(18f)
        printBtn.isEnabled = false
        root.addView(printBtn, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // the export button appears only when an export path was given.
        // Disabled until a sheet exists, like Print.
        val exportBtn = if (exportRoute.isEmpty()) null
            else button(ctx, exportLabel).also { it.isEnabled = false }
        exportBtn?.let { root.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
        root.addView(
            label(
                ctx,
                if (exportBtn == null)
                    "Print uses the printers this phone can reach. Choose the printer and $paperName paper on the next screen. If it offers a scale, pick 100% or Actual size."
                else
                    "Print uses the printers this phone can reach: choose the printer and $paperName paper on the next screen, and pick 100% or Actual size if it offers a scale. $exportLabel sends the same sheet to a printer connected to your Mac or another of your devices.",
                13f
            )
        )
        fill(ctx, root)

        val controls = listOf(closer, wider, up, down)
        controls.forEach { it.isEnabled = false }
        /**
         * One worker keeps renders in order; photo, face and tiles are written there and read on
         * the UI thread.
         */
        val exec = Executors.newSingleThreadExecutor()
        val dead = AtomicBoolean(false)
        /**
         * Each render takes the next number; work whose number is no longer current is dropped.
         */
        val seq = AtomicInteger(0)
        var photo: Bitmap? = null
        var face: Face? = null
        var tiles: List<Bitmap>? = null
        var scale = 1f       // zoom around the framing centre
        var shift = 0f       // crop shift, fraction of the crop height
        /**
         * Preview width in pixels: the screen width capped at 1080 and raised to at least 320.
         */
        val sheetPx = minOf(activity.resources.displayMetrics.widthPixels, 1080).coerceAtLeast(320)

        // Places the items top to bottom, each size in centred rows (sizes in mm).
        fun plan(pageW: Float, pageH: Float, minMm: Float): Plan {
            // Printer minimum margins replace the requested margin when larger; the preview and
            // export pass 0, so only margin counts there.
            val edge = max(margin, minMm)
            val spots = ArrayList<Spot>()
            val placed = IntArray(items.size)
            val wanted = IntArray(items.size)
            var y = edge
            items.forEachIndexed { k, item ->
                val cols = floor((pageW - 2 * edge + gap) / (item.w + gap)).toInt()
                if (cols > 0) {
                    val bottom = pageH - edge
                    // Rows count from the current y, so later sizes only get the height left below
                    // earlier ones; 45 mm photos from y = 5 give floor(289 / 47) = 6.
                    val rows = floor((bottom - y + gap) / (item.h + gap)).toInt().coerceAtLeast(0)
                    // A fixed count is the request; 0 asks for every slot, 30 in the example. An
                    // item too wide for one column skips this block and keeps wanted at 0.
                    var left = if (item.count > 0) item.count else rows * cols
                    wanted[k] = left
                    if (left > 0) {
                        val n = min(cols, left)
                        // Centred on the full page width using the first row's count; five 35 mm
                        // tiles give x0 = (210 − 183) / 2 = 13.5 mm. A shorter last row starts at
                        // the same x0.
                        val x0 = (pageW - (n * item.w + (n - 1) * gap)) / 2f
                        // The 0.01 mm slack stops float rounding from dropping a row that fits
                        // exactly; placing stops at the bottom even if count asked for more, and
                        // describe reports the shortfall.
                        while (left > 0 && y + item.h <= bottom + 0.01f) {
                            val inRow = min(cols, left)
                            for (c in 0 until inRow) {
                                spots.add(Spot(k, c * (item.w + gap) + x0, y))
                            }
                            placed[k] += inRow
                            left -= inRow
                            y += item.h + gap
                        }
                    }
                }
            }
            return Plan(spots, placed, wanted)
        }

        // Draws the tiles with grey cut lines; k converts mm to canvas units.
        fun drawSheet(canvas: Canvas, k: Float, p: Plan, bitmaps: List<Bitmap>) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val cut = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = Color.rgb(170, 170, 170)
                strokeWidth = 0.15f * k
            }
            for (spot in p.spots) {
                val item = items[spot.kind]
                val r = RectF(spot.x * k, spot.y * k, (spot.x + item.w) * k, (spot.y + item.h) * k)
                // A null source rectangle scales the whole tile into the slot; bitmaps are indexed
                // by item, so they must be in items order.
                canvas.drawBitmap(bitmaps[spot.kind], null, r, paint)
                canvas.drawRect(r, cut)
            }
        }

        // One-page PDF in points (2.8346457 pt per mm); returns the number of photos placed.
        fun writePdf(wPt: Int, hPt: Int, minMm: Float, bitmaps: List<Bitmap>, out: OutputStream): Int {
            val doc = PdfDocument()
            // 2.8346457 is 72 / 25.4, points per millimetre; Letter's 612 pt width comes back as
            // 215.9 mm.
            val wMm = wPt / 2.8346457f
            val hMm = hPt / 2.8346457f
            try {
                val p = plan(wMm, hMm, minMm)
                val page = doc.startPage(PdfDocument.PageInfo.Builder(wPt, hPt, 1).create())
                page.canvas.drawColor(Color.WHITE)
                drawSheet(page.canvas, 2.8346457f, p, bitmaps)
                doc.finishPage(page)
                doc.writeTo(out)
                return p.spots.size
            } finally {
                // Closing in finally releases the document even when plan or writeTo throws; the
                // exception still reaches the caller.
                doc.close()
            }
        }

        fun describe(p: Plan): String {
            val counts = items.indices.filter { p.placed[it] > 0 }
                .joinToString(" · ") { "${p.placed[it]} × ${fmt(items[it].w)}×${fmt(items[it].h)} mm" }
            // Shortfall is per item: asking for 8 and getting 6 adds the second line, which gives
            // the total placed over all sizes.
            val missing = items.indices.any { p.placed[it] < p.wanted[it] }
            val text = if (counts.isEmpty()) "Nothing fits on one $paperName page." else "$counts · $paperName"
            return if (missing) "$text\nNot everything you asked for fits on one page: ${p.spots.size} do." else text
        }

        // Rebuilds tiles and preview off the UI thread; only the latest request is shown.
        fun render() {
            // The number is taken and scale and shift are copied on the UI thread before queuing,
            // so the worker draws the values of this tap.
            val gen = seq.incrementAndGet()
            val sc = scale
            val sh = shift
            if (dead.get()) return
            runCatching {
                exec.execute {
                    // A queued render that is already outdated does nothing, so rapid taps cost
                    // one sheet rather than many.
                    if (dead.get() || gen != seq.get()) return@execute
                    try {
                        // Decoding and face detection happen once; a failed decode leaves photo
                        // null, so a later render tries again.
                        if (photo == null) {
                            val loaded = loadUpright(canon)
                            if (loaded == null) {
                                activity.runOnUiThread {
                                    if (!dead.get()) status.text = "This photo could not be read. Take it again."
                                }
                                return@execute
                            }
                            photo = loaded
                            face = findFace(photo!!)
                        }
                        val src = photo!!
                        val made = items.map { makeTile(src, face, it.w, it.h, head, sc, sh) }
                        val p = plan(pageWmm, pageHmm, 0f)
                        val pxPerMm = sheetPx / pageWmm
                        // At 1080 px across A4, 1080 / 210 ≈ 5.14 px per mm makes the sheet 1527
                        // px tall.
                        val sheet = Bitmap.createBitmap(sheetPx, (pageHmm * pxPerMm).roundToInt(), Bitmap.Config.ARGB_8888)
                        sheet.eraseColor(Color.WHITE)
                        drawSheet(Canvas(sheet), pxPerMm, p, made)
                        activity.runOnUiThread {
                            // Checked again because a newer render may have started while this one
                            // drew.
                            if (dead.get() || gen != seq.get()) return@runOnUiThread
                            // Print and export use these tiles, so they match the preview on
                            // screen.
                            tiles = made
                            preview.setImageBitmap(sheet)
                            val found = if (face != null) "Face found and framed."
                                else "No face found, so the photo is centred. Adjust it below."
                            status.text = describe(p) + "\n" + found
                            // Print and export need at least one placed photo.
                            printBtn.isEnabled = p.spots.isNotEmpty()
                            exportBtn?.isEnabled = p.spots.isNotEmpty()
                            controls.forEach { it.isEnabled = true }
                        }
                    } catch (e: OutOfMemoryError) {
                        activity.runOnUiThread {
                            if (!dead.get()) status.text = "This phone ran out of memory making the sheet. Close other apps and try again."
                        }
                    } catch (e: Exception) {
                        activity.runOnUiThread {
                            if (!dead.get()) status.text = "The sheet could not be made from this photo. Take it again."
                        }
                    }
                }
            }
        }

        fun report(outcome: String, n: Int) {
            if (resultUrl.isEmpty()) return
            // Posts status, photo count and canonical path; the reply is ignored.
            ctx.postForm(resultUrl, mapOf("status" to outcome, "n" to n.toString(), "file" to canon)) { _, _ -> }
        }

        ctx.host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                // compareAndSet runs teardown once; shutdownNow drops queued renders and
                // interrupts the running one.
                if (dead.compareAndSet(false, true)) { exec.shutdownNow(); preview.setImageDrawable(null) }
            }
        })

        /**
         * Each tap changes zoom by 8 % within 0.4–3; makeTile divides the crop height by it, so
         * Closer shows less of the photo.
         */
        closer.setOnClickListener { scale = (scale * 1.08f).coerceAtMost(3f); render() }
        wider.setOnClickListener { scale = (scale / 1.08f).coerceAtLeast(0.4f); render() }
        /**
         * Each tap moves the crop centre by 3 % of the crop height, within ±40 %; a larger shift
         * moves the crop down the photo, so the subject sits higher in the tile.
         */
        up.setOnClickListener { shift = (shift + 0.03f).coerceAtMost(0.4f); render() }
        down.setOnClickListener { shift = (shift - 0.03f).coerceAtLeast(-0.4f); render() }
        printBtn.setOnClickListener {
            // These tiles serve the whole print job even if the preview changes later.
            val t = tiles ?: return@setOnClickListener
            val pm = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            if (pm == null) {
                status.text = "This phone has no printing service."
                return@setOnClickListener
            }
            // Stays 0 until a write completes; onFinish uses it to tell a dismissed dialog from a
            // job that was sent.
            var printed = 0
            var job: PrintJob? = null
            val adapter = object : PrintDocumentAdapter() {
                // Attributes from the latest onLayout; onWrite takes the paper size and margins
                // from them.
                private var attrs: PrintAttributes? = null

                override fun onLayout(
                    old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?,
                    cb: PrintDocumentAdapter.LayoutResultCallback, extras: Bundle?,
                ) {
                    if (cancel != null && cancel.isCanceled) {
                        cb.onLayoutCancelled(); return
                    }
                    attrs = new
                    val info = PrintDocumentInfo.Builder("passport-photos.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1)
                        .build()
                    // Reporting a change only when the attributes differ lets the print system
                    // reuse the last output.
                    cb.onLayoutFinished(info, new != old)
                }

                override fun onWrite(
                    pages: Array<out PageRange>?, dest: ParcelFileDescriptor, cancel: CancellationSignal?,
                    cb: PrintDocumentAdapter.WriteResultCallback,
                ) {
                    val a = attrs
                    if (a == null) {
                        cb.onWriteFailed("No paper size chosen"); return
                    }
                    // Drawing and writing run on their own thread so onWrite returns at once; the
                    // callbacks are invoked from that thread.
                    Thread {
                        val doc = PdfDocument()
                        try {
                            // the paper the user picked in the print dialog wins
                            val media = a.mediaSize ?: pagePrimary
                            // Mils are thousandths of an inch, so points = mils × 72 / 1000;
                            // Letter's 8500 × 11000 mils become 612 × 792 pt. The floor keeps each
                            // side at least one inch.
                            val wPt = (media.widthMils * 72f / 1000f).roundToInt().coerceAtLeast(72)
                            val hPt = (media.heightMils * 72f / 1000f).roundToInt().coerceAtLeast(72)
                            // The largest printer margin, converted by 0.0254 mm per mil, becomes
                            // a uniform edge: 250 mils give 6.35 mm, overriding a 5 mm margin.
                            val mm = a.minMargins
                            // Laid out again for the dialog's paper, so the photo count can differ
                            // from the preview.
                            val p = plan(
                                wPt / 2.8346457f, hPt / 2.8346457f,
                                if (mm == null) 0f
                                else max(max(mm.leftMils, mm.rightMils), max(mm.topMils, mm.bottomMils)) * 0.0254f
                            )
                            val page = doc.startPage(PdfDocument.PageInfo.Builder(wPt, hPt, 1).create())
                            page.canvas.drawColor(Color.WHITE)
                            drawSheet(page.canvas, 2.8346457f, p, t)
                            doc.finishPage(page)
                            // Checked after drawing and before any bytes reach the destination.
                            if (cancel != null && cancel.isCanceled) {
                                cb.onWriteCancelled()
                                return@Thread
                            }
                            FileOutputStream(dest.fileDescriptor).use { doc.writeTo(it) }
                            // Set only after the bytes are written, so onFinish sees a count only
                            // when some write completed.
                            printed = p.spots.size
                            cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                        } catch (e: Throwable) {
                            // Any failure, memory errors included, is reported to the print
                            // system; doc is still closed in finally.
                            cb.onWriteFailed(e.message ?: "The sheet could not be written")
                        } finally {
                            doc.close()
                        }
                    }.start()
                }

                // No completed write means cancelled; a job marked failed means failed; a job
                // marked cancelled stays cancelled; anything else, including a null job, counts as
                // sent.
                override fun onFinish() {
                    val j = job
                    var outcome = "cancelled"
                    if (printed != 0) {
                        if (j != null && (j.isCancelled || j.isFailed)) {
                            if (j.isFailed) outcome = "failed"
                        } else {
                            outcome = "sent"
                        }
                    }
                    if (!dead.get()) {
                        status.text = when (outcome) {
                            "sent" -> "Sent to the printer: $printed photos. Cut along the grey lines."
                            "failed" -> "The printer reported a failure. Check it is on and has paper, then print again."
                            else -> "Not printed. Tap Print when you are ready."
                        }
                    }
                    report(outcome, printed)
                }
            }
            // Initial dialog choices only; if the user changes paper or margins, onLayout and
            // onWrite follow them.
            val request = PrintAttributes.Builder()
                .setMediaSize(pagePrimary)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()
            // An exception from print() becomes a null job and a message.
            job = runCatching { pm.print(title, adapter, request) }.getOrNull()
            if (job == null) status.text = "Android did not open printing. Try again."
        }
        if (exportBtn != null) {
            exportBtn.setOnClickListener {
                val t = tiles ?: return@setOnClickListener
                // Disabled while writing so a second tap cannot start a parallel export;
                // re-enabled on the UI thread afterwards.
                exportBtn.isEnabled = false
                status.text = "Making the $paperName sheet…"
                // Export always uses the configured paper and the requested margin, unlike
                // printing, with the same mils-to-points conversion but no one-inch floor.
                val wPt = (pagePrimary.widthMils * 72f / 1000f).roundToInt()
                val hPt = (pagePrimary.heightMils * 72f / 1000f).roundToInt()
                Thread {
                    val out = File(capDir(ctx), "sheet_" + System.currentTimeMillis() + ".pdf")
                    val n = try {
                        FileOutputStream(out).use { writePdf(wPt, hPt, 0f, t, it) }
                    } catch (e: Throwable) {
                        // A partly written file is removed, and -1 marks the failure.
                        runCatching { out.delete() }
                        -1
                    }
                    activity.runOnUiThread {
                        if (dead.get()) return@runOnUiThread
                        exportBtn.isEnabled = true
                        // A sheet with no photos is treated as a failure too, so navigation only
                        // happens with at least one photo.
                        if (n <= 0) {
                            status.text = "The sheet could not be made. Try again."
                            return@runOnUiThread
                        }
                        // Joins an existing query: "/sheet?a=1" becomes "/sheet?a=1&value=…&n=30".
                        val sep = if (exportRoute.contains('?')) "&" else "?"
                        ctx.nav(exportRoute + sep + "value=" + enc(out.absolutePath) + "&n=" + n)
                    }
                }.start()
            }
        }

        render()
    }

    /**
     * NaN and infinities parse but fail the abs check (NaN compares false), so they also give the
     * default.
     */
    private fun num(s: String, d: Float): Float =
        s.trim().toFloatOrNull()?.takeIf { abs(it) <= Float.MAX_VALUE } ?: d

    /**
     * "35x45:8;50x50:0" yields 8 photos of 35×45 mm, then 50×50 mm filling the rest. Parts without
     * ':' or an integer count, counts outside 0–200 and sizes outside 10–150 mm are skipped; null
     * when none remain, so the caller falls back.
     */
    private fun parseItems(s: String): List<Item>? {
        if (s.isBlank()) return null
        val out = ArrayList<Item>()
        for (part in s.split(';')) {
            val size = part.substringBefore(':').trim()
            val n = part.substringAfter(':', "").trim().toIntOrNull() ?: continue
            if (n < 0 || n > 200) continue
            // Lowercasing lets "35X45" split like "35x45"; parts after the height are ignored.
            val mm = size.lowercase(Locale.ROOT).split("x", "×", "*").map { it.trim().toFloatOrNull() }
            val w = mm.getOrNull(0)
            val h = mm.getOrNull(1)
            if (w == null || h == null) continue
            if (w !in 10f..150f || h !in 10f..150f) continue
            out.add(Item(w, h, n))
            // At most 6 sizes are kept; later parts are not read.
            if (out.size == 6) break
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /**
     * Whole values drop the decimal (35.0 gives "35"); others get one digit in the default locale.
     */
    private fun fmt(v: Float): String =
        if (v == floor(v)) v.toInt().toString() else String.format("%.1f", v)

    private fun sizeMm(s: String, dw: Float, dh: Float): Pair<Float, Float> {
        val mm = s.lowercase(Locale.ROOT).split("x", "×", "*").map { it.trim().toFloatOrNull() }
        val w = mm.getOrNull(0)
        val h = mm.getOrNull(1)
        // A missing or out-of-range number returns both defaults, never a mixed pair.
        if (w != null && h != null && w in 10f..150f && h in 10f..150f) return Pair(w, h)
        return Pair(dw, dh)
    }

    // Decodes at most about 2560 px on the long side and applies the EXIF orientation.
    private fun loadUpright(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // The bounds-only pass decodes no pixels; a file that cannot be decoded leaves no positive
        // size.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles until the long side is at most 2560: a 6000 px side gives sample 4, 1500 px.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 2560) sample *= 2
        val raw = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        val orientation = runCatching {
            ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val m = Matrix()
        // Maps each EXIF orientation to the matrix that makes the stored pixels upright; normal or
        // unknown orientation returns the decode unchanged.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.postRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.postRotate(270f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
            else -> return raw
        }
        val turned = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
        // The unturned decode is freed once a separate bitmap exists, so both are not kept.
        if (turned !== raw) raw.recycle()
        return turned
    }

    // Largest confident face on a copy at most 800 px wide, mapped back to the source.
    private fun findFace(src: Bitmap): Face? = runCatching<Face?> {
        // The detector needs an even width, hence /2*2; a 3000×4000 photo is scanned at 800×1066.
        val w = min(src.width, 800) / 2 * 2
        val h = (src.height.toLong() * w / src.width).toInt()
        if (w < 2 || h < 2) return@runCatching null
        val scaled = Bitmap.createScaledBitmap(src, w, h, true)
        // The detector accepts RGB_565 bitmaps only.
        val rgb = scaled.copy(Bitmap.Config.RGB_565, false)
        // scaled can be src itself when no resize was needed, and src must stay usable for the
        // caller.
        if (scaled !== src) scaled.recycle()
        val found = arrayOfNulls<FaceDetector.Face>(4)
        val n = FaceDetector(w, h, 4).findFaces(rgb, found)
        rgb.recycle()
        // Up to 4 detections; those under 0.3 confidence are dropped, and the widest eye spacing,
        // the largest face, wins.
        val best = found.take(n).filterNotNull()
            .filter { it.confidence() >= 0.3f }
            .maxByOrNull { it.eyesDistance() }
        if (best == null) {
            null
        } else {
            val mid = PointF()
            best.getMidPoint(mid)
            // Maps detector coordinates back to the source: 3000 / 800 = 3.75, so 60 px between
            // the eyes becomes 225 px.
            val k = src.width.toFloat() / w
            Face(mid.x * k, mid.y * k, best.eyesDistance() * k)
        }
    }.getOrNull()

    // Crops one photo of pw×ph mm at 600 dpi; with a face the crop height follows the eye distance.
    private fun makeTile(
        src: Bitmap, face: Face?, pw: Float, ph: Float, head: Float, zoom: Float, shift: Float,
    ): Bitmap {
        val aspect = pw / ph
        val cropH: Float
        val cx: Float
        val cy: Float
        if (face != null) {
            // Crop height = eye distance × 3.7 / head: 225 px and 0.74 give 1125 px, centred 7 %
            // of that height below the eye midpoint.
            cropH = face.eyes * 3.7f / head
            cx = face.x
            cy = face.y + 0.07f * cropH
        } else {
            // The largest crop of the tile's aspect that fits, centred: 4000×3000 for 35×45 mm
            // gives min(3000, 4000 / 0.778) = 3000 px tall, about 2333 wide.
            cropH = min(src.height.toFloat(), src.width / aspect)
            cx = src.width / 2f
            cy = src.height / 2f
        }
        // Zoom shrinks the crop: scale 1.08 turns 1125 px into about 1042; width follows the tile
        // aspect, so the FILL mapping below keeps proportions.
        val h = cropH / zoom
        val y = cy + shift * h
        val halfW = aspect * h / 2f
        val halfH = h / 2f
        val crop = RectF(cx - halfW, y - halfH, cx + halfW, y + halfH)
        // At 600 dpi, 35 × 45 mm becomes 827 × 1063 px.
        val outW = (pw / 25.4f * 600f).roundToInt()
        val outH = (ph / 25.4f * 600f).roundToInt()
        val tile = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        // Where the crop extends past the photo, after zooming out or shifting, the tile stays
        // white.
        tile.eraseColor(Color.WHITE)
        val m = Matrix()
        m.setRectToRect(crop, RectF(0f, 0f, outW.toFloat(), outH.toFloat()), Matrix.ScaleToFit.FILL)
        Canvas(tile).drawBitmap(src, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return tile
    }
}
