/*
 * Downloads a PDF from a single-slash path, resolved against the context's base URL or a loopback
 * address, and shows one page at a time as a zoomable, pannable, swipeable image inside the host
 * view. A single-thread executor does the network read, the cache-file write, the PdfRenderer work
 * and the closing of handles, while every view change is posted back to the UI thread. Page
 * changes either render locally on that executor or, when a page_action path is set, are handed to
 * ctx.nav, after a POST if page_method is post. The disposed flag is checked at each step so that
 * work finishing after activity destruction or host detachment is dropped, and dispose itself runs
 * at most once.
 */
package com.cyvalin.zero

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.CookieManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class FilesPdfCapability : NativeBridge.Capability {
    override fun run(ctx: NativeBridge.Ctx) {
        val activity = ctx.activity
        // Missing, non-numeric or values below 1 all become page 1; the upper bound is applied
        // only once the page count is known, in openPdf.
        val requestedPage = ctx.prop("page").toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pageAction = ctx.prop("page_action")
        val controlsVisible = ctx.prop("controls") != "0"

        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val status = TextView(activity).apply { text = "Opening PDF…" }
        val image = ImageView(activity).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = ctx.prop("title").ifBlank { "PDF page" }
        }
        val viewport = FrameLayout(activity).apply { addView(image, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
        val toolbar = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val zoomOut = Button(activity).apply { text = "−"; contentDescription = "Zoom out"; isEnabled = false }
        val fit = Button(activity).apply { text = "Fit"; contentDescription = "Fit page"; isEnabled = false }
        val zoomIn = Button(activity).apply { text = "+"; contentDescription = "Zoom in"; isEnabled = false }
        val zoomControls = listOf(zoomOut, fit, zoomIn)
        val pager = LinearLayout(activity)
        val previous = Button(activity).apply { text = "Previous page"; isEnabled = false }
        val next = Button(activity).apply { text = "Next page"; isEnabled = false }
        toolbar.addView(status, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        zoomControls.forEach { toolbar.addView(it) }
        pager.addView(previous, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        pager.addView(next, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // With controls off, the zoom buttons are hidden, the pager row is never added, and the
        // touch listener below is not installed, so the view is display-only.
        if (!controlsVisible) zoomControls.forEach { it.visibility = View.GONE }
        root.addView(toolbar)
        root.addView(viewport, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        if (controlsVisible) root.addView(pager)
        ctx.host.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val source = ctx.prop("src")
        // Only a path that starts with exactly one slash and has no ".." passes, so the request
        // stays relative to the base URL chosen in openPdf.
        if (!source.startsWith("/") || source.startsWith("//") || source.contains("..")) {
            status.text = "PDF preview needs a file from this Zero node."
            return
        }

        // All blocking work and all closing of renderer, descriptor and cache file happen on this
        // one thread, so a close queued by dispose cannot overlap a render.
        val executor = Executors.newSingleThreadExecutor()
        val activeConnection = AtomicReference<HttpURLConnection?>()
        val disposed = AtomicBoolean(false)
        var descriptor: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        var downloadedPdf: File? = null
        // pageCount stays 0 until the first successful render, which makes goTo a no-op before
        // then; rendering blocks overlapping page changes.
        var pageIndex = 0; var pageCount = 0; var rendering = false
        var scale = 1f; var currentBitmap: Bitmap? = null

        // Limits translation to the part of the scaled image that overflows its unscaled bounds;
        // for example width 1000 at scale 2 allows -500..500, and at scale 1 the range is zero,
        // which recentres the image.
        fun constrainPan() {
            val overflowX = image.width * (scale - 1f) / 2f
            val overflowY = image.height * (scale - 1f) / 2f
            image.translationX = image.translationX.coerceIn(-overflowX, overflowX)
            image.translationY = image.translationY.coerceIn(-overflowY, overflowY)
        }

        // Worked case: scale 1 to 1.4, image 1000x1400, focus (750,700), no translation gives
        // contentX 250 and ratio 1.4, so translationX moves by 250 - 350 = -100, within the clamp
        // of 1000 * 0.4 / 2 = 200.
        fun zoom(nextScale: Float, focusX: Float = viewport.width / 2f, focusY: Float = viewport.height / 2f) {
            val nextValue = nextScale.coerceIn(1f, 4f)
            val ratio = nextValue / scale
            val centreX = image.width / 2f; val centreY = image.height / 2f
            val contentX = focusX - centreX - image.translationX
            val contentY = focusY - centreY - image.translationY
            scale = nextValue
            image.scaleX = scale; image.scaleY = scale
            // Keep the gesture's focal point of the PDF content fixed.
            image.translationX += contentX - contentX * ratio
            image.translationY += contentY - contentY * ratio
            constrainPan()
        }
        // Safe to call from the executor; it reports on the UI thread and re-enables no
        // navigation, leaving the zoom buttons as they were.
        fun fail(message: String) {
            activity.runOnUiThread {
                if (disposed.get()) return@runOnUiThread
                rendering = false
                status.text = message; status.visibility = View.VISIBLE
                previous.isEnabled = false; next.isEnabled = false
            }
        }

        // Runs on the executor; it rasterizes the page there and posts only the finished bitmap
        // and labels to the UI thread.
        fun showPage(index: Int) {
            if (disposed.get()) return
            val opened = renderer ?: return
            try {
                val totalPages = opened.pageCount
                val targetWidth = activity.resources.displayMetrics.widthPixels
                // Cap bitmap dimensions to prevent out-of-memory on large pages.
                val bitmap = opened.openPage(index).use { page ->
                    // Fit to the display width, but never exceed a 2048 px long edge.
                    val fitScale = max(1.0, targetWidth.toDouble() / page.width.coerceAtLeast(1))
                    // Example with a 1080 px display: a 612x792 page gets fitScale 1.765 and cap
                    // 2.586, giving 1080x1397; a 2000x3000 page gets fitScale 1 and cap 0.683,
                    // giving 1365x2048.
                    val safeScale = min(fitScale, 2048.0 / maxOf(page.width, page.height).coerceAtLeast(1))
                    val w = (page.width * safeScale).toInt().coerceAtLeast(1)
                    val h = (page.height * safeScale).toInt().coerceAtLeast(1)
                    val created = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    try {
                        // PdfRenderer draws onto the existing pixels, so the bitmap is filled
                        // white first so pages without a background do not appear transparent.
                        created.eraseColor(Color.WHITE)
                        page.render(created, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    } catch (rendering: Exception) {
                        // The bitmap is freed here and the error rethrown to the outer catch,
                        // which shows the render-failure message.
                        created.recycle()
                        throw rendering
                    }
                    created
                }
                activity.runOnUiThread {
                    // The page may finish after dispose, in which case the new bitmap is freed
                    // instead of being shown.
                    if (disposed.get()) {
                        bitmap.recycle()
                        return@runOnUiThread
                    }
                    val previousBitmap = currentBitmap
                    currentBitmap = bitmap
                    pageIndex = index; pageCount = totalPages; rendering = false
                    // Each new page starts unzoomed; at scale 1 constrainPan also clears any
                    // leftover pan offset.
                    zoom(1f)
                    image.setImageBitmap(bitmap)
                    image.contentDescription = "PDF page ${pageIndex + 1} of $pageCount"
                    // The old bitmap is recycled only after the ImageView has switched to the new
                    // one, so it is never drawn after being freed.
                    previousBitmap?.recycle()
                    status.text = "Page ${pageIndex + 1} of $pageCount"
                    // When controls are off, the toolbar with its status text is hidden once a
                    // page shows; the error path below makes it visible again so the message can
                    // be read.
                    toolbar.visibility = if (controlsVisible) View.VISIBLE else View.GONE
                    zoomControls.forEach { it.isEnabled = true }
                    previous.isEnabled = pageIndex > 0
                    next.isEnabled = pageIndex + 1 < pageCount
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    if (disposed.get()) return@runOnUiThread
                    rendering = false
                    toolbar.visibility = View.VISIBLE
                    status.text = "This PDF page could not be rendered. The original file is unchanged."
                    status.visibility = View.VISIBLE
                    previous.isEnabled = pageIndex > 0
                    // opened.pageCount is used because pageCount is still 0 if the very first page
                    // fails.
                    next.isEnabled = pageIndex + 1 < opened.pageCount
                }
            }
        }

        fun goTo(index: Int) {
            // Out-of-range indexes, the current page, and calls made while a page change is
            // pending or before the first render are all ignored.
            if (disposed.get() || rendering || index < 0 || index >= pageCount || index == pageIndex) return
            rendering = true; previous.isEnabled = false; next.isEnabled = false
            val number = index + 1
            status.text = "Opening page $number…"

            // pageAction must pass the same single-slash, no-".." check as src before it is used
            // as a navigation target.
            if (pageAction.startsWith("/") && !pageAction.startsWith("//") && !pageAction.contains("..")) {
                // The 1-based page number replaces both the literal and the URL-encoded
                // placeholder, so "/doc?p={page}" for index 2 becomes "/doc?p=3".
                val url = pageAction.replace("{page}", number.toString()).replace("%7Bpage%7D", number.toString(), true)
                if (ctx.prop("page_method").equals("post", true)) {
                    // In POST mode the view navigates only after the form post reports success; on
                    // this path and in the GET branch, rendering stays set and only fail clears
                    // it.
                    ctx.postForm(url, emptyMap()) { ok, _ ->
                        activity.runOnUiThread {
                            if (disposed.get()) return@runOnUiThread
                            if (ok) ctx.nav(url) else fail("The document did not confirm this page change.")
                        }
                    }
                } else {
                    ctx.nav(url)
                }
            } else {
                executor.execute { showPage(index) }
            }
        }

        // getAndSet(null) clears the reference so each connection is disconnected at most once by
        // this call.
        fun releaseNetwork() { activeConnection.getAndSet(null)?.disconnect() }

        // Runs after every openPdf attempt, successful or not; once a renderer exists, the
        // descriptor and file are left for dispose to close and delete.
        fun cleanupPdfHandlesAfterFailure() {
            releaseNetwork()
            if (renderer == null) {
                runCatching { descriptor?.close() }
                downloadedPdf?.delete()
            }
        }

        fun dispose() {
            // compareAndSet makes this idempotent, because both the lifecycle observer and the
            // detach listener call it.
            if (!disposed.compareAndSet(false, true)) return
            // Disconnecting here can stop a download still in progress on the executor; the
            // disposed checks in the read loop cover the rest.
            activeConnection.get()?.disconnect()
            image.setImageDrawable(null)
            val oldBitmap = currentBitmap
            currentBitmap = null
            oldBitmap?.recycle()
            // Closing is queued behind any pending render or download on the executor, and
            // shutdown lets that queued task finish while refusing new ones.
            executor.execute {
                runCatching { renderer?.close() }
                runCatching { descriptor?.close() }
                downloadedPdf?.delete()
            }
            executor.shutdown()
        }

        fun openPdf() {
            // Fall back to the local node when no base URL is given.
            val base = ctx.baseUrl.ifBlank { "http://127.0.0.1:${Node.port(activity)}" }
            val ref = URL(URL(base), source)
            // Any other scheme, or a URL carrying user info, throws IllegalArgumentException,
            // which the executor task reports through the generic failure message.
            require(ref.protocol in setOf("http", "https") && ref.userInfo == null)
            // Redirects are not followed, and WebView cookies for the URL are sent, so a page
            // already signed in through the WebView can fetch the file.
            val connection = (URL(ref.toString()).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000; readTimeout = 15_000; instanceFollowRedirects = false
                setRequestProperty("Accept", "application/pdf")
                CookieManager.getInstance().getCookie(ref.toString())
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { setRequestProperty("Cookie", it) }
            }
            activeConnection.set(connection)
            // Reading responseCode performs the request; the disposed check just before it avoids
            // connecting after teardown.
            if (disposed.get()) return; val code = connection.responseCode
            if (code == 401 || code == 403) {
                fail("Sign in to this Zero node to view this PDF.")
                return
            }
            if (code !in 200..299) {
                fail("Zero could not read this PDF (HTTP $code).")
                return
            }
            val maximumBytes = 64L * 1024L * 1024L
            // An unknown length is reported as -1 and passes this check; the byte count in the
            // copy loop enforces the 64 MiB limit in that case.
            if (connection.contentLengthLong > maximumBytes) {
                fail("This PDF exceeds the 64 MB preview limit."); return
            }
            val cacheDirectory = File(activity.cacheDir, "pdf-preview").apply { mkdirs() }
            // A random name keeps concurrent previews from sharing a cache file; downloadedPdf is
            // set before the copy so a partial file is still deleted.
            val temporary = File(cacheDirectory, "${UUID.randomUUID()}.pdf")
            downloadedPdf = temporary
            connection.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024); var total = 0L
                    while (true) {
                        // Returning here closes both streams, and because no renderer exists yet,
                        // the cleanup in the finally block deletes the partial file.
                        if (disposed.get()) return
                        val count = input.read(buffer); if (count < 0) break
                        total += count
                        if (total > maximumBytes) {
                            fail("This PDF exceeds the 64 MB preview limit.")
                            return
                        }
                        output.write(buffer, 0, count)
                    }
                }
            }
            if (disposed.get()) return
            descriptor = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY)
            // The renderer is assigned before the page-count check, so a zero-page file keeps its
            // handles open until dispose rather than being cleaned up in the finally block.
            val opened = PdfRenderer(descriptor!!).also { renderer = it }
            if (opened.pageCount == 0) { fail("This PDF has no pages."); return }
            // The requested 1-based page is turned into an index and clamped, so page 50 of a
            // 10-page file opens the last page.
            showPage((requestedPage - 1).coerceIn(0, opened.pageCount - 1))
        }

        zoomOut.setOnClickListener { zoom(scale / 1.4f) }
        fit.setOnClickListener { zoom(1f) }
        zoomIn.setOnClickListener { zoom(scale * 1.4f) }
        previous.setOnClickListener { goTo(pageIndex - 1) }
        next.setOnClickListener { goTo(pageIndex + 1) }
        if (controlsVisible) {
            val slop = ViewConfiguration.get(activity).scaledTouchSlop
            val scaleDetector = ScaleGestureDetector(activity, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    zoom(scale * detector.scaleFactor, detector.focusX, detector.focusY)
                    return true
                }
            }).apply { isQuickScaleEnabled = false }
            var startX = 0f; var startY = 0f; var lastX = 0f; var lastY = 0f
            var horizontal = false; var multiTouch = false
            viewport.setOnTouchListener { touched, event ->
                if (currentBitmap == null) return@setOnTouchListener false
                scaleDetector.onTouchEvent(event)
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x; startY = event.y; lastX = startX; lastY = startY
                        horizontal = false; multiTouch = false
                        // Once zoomed, keep the parent from intercepting so drags pan the image.
                        if (scale > 1f) touched.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        multiTouch = true
                        touched.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    // Once a second finger has touched down, moves are ignored until the next
                    // ACTION_DOWN, so pinching neither pans nor counts as a swipe.
                    MotionEvent.ACTION_MOVE -> if (!multiTouch) {
                        if (scale > 1f) {
                            image.translationX += event.x - lastX; image.translationY += event.y - lastY
                            constrainPan()
                        } else if (abs(event.x - startX) > maxOf(slop.toFloat(), abs(event.y - startY))) {
                            horizontal = true
                            touched.parent.requestDisallowInterceptTouchEvent(true)
                        }
                        lastX = event.x; lastY = event.y
                    }
                    MotionEvent.ACTION_UP -> {
                        val distance = event.x - startX
                        // With slop 24 and a 1080 px viewport, the swipe must travel max(72,
                        // 129.6) = 129.6 px; a leftward swipe opens the next page and a rightward
                        // one the previous page.
                        if (!multiTouch && horizontal && scale == 1f &&
                            abs(distance) >= maxOf(slop * 3f, viewport.width * 0.12f)
                        ) goTo(pageIndex + if (distance < 0) 1 else -1)
                        touched.parent.requestDisallowInterceptTouchEvent(false)
                    }
                    MotionEvent.ACTION_CANCEL -> touched.parent.requestDisallowInterceptTouchEvent(false)
                }
                true
            }
        }
        // Activity destruction disposes even when the host is never detached.
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = dispose()
        }
        activity.lifecycle.addObserver(lifecycleObserver)
        val attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            // Detaching disposes and also removes the observer, so the activity lifecycle no
            // longer holds this closure.
            override fun onViewDetachedFromWindow(v: View) {
                dispose()
                activity.lifecycle.removeObserver(lifecycleObserver)
            }
        }
        ctx.host.addOnAttachStateChangeListener(attachListener)
        // Opening starts only after the listeners are registered, so a teardown during the
        // download is always seen by openPdf.
        executor.execute {
            try {
                openPdf()
            } catch (encrypted: SecurityException) {
                fail("This PDF is password protected. Unlock a copy before opening it on this device.")
            } catch (e: Exception) {
                fail("Zero could not read this PDF. It may be damaged, password protected, or unavailable. The original is unchanged.")
            } finally {
                cleanupPdfHandlesAfterFailure()
            }
        }
    }
}
