// A plain stand-in for Android's PDF renderer (android.graphics.pdf.PdfRenderer), whose native
// side Robolectric lacks: Robolectric shadows (listed in robolectric.properties) that read the
// document with PDFBox and draw its pages with PDFBox's renderer. Only the members Zero calls.
package com.cyvalin.zero.standin

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/** The renderer: the document is read whole from the descriptor the app hands it. */
@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument
    private lateinit var input: ParcelFileDescriptor

    /** A file PDFBox cannot read throws its IOException, as the platform's renderer does. */
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
        this.input = input
    }

    @Implementation fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = Shadow.newInstance(
        PdfRenderer.Page::class.java, arrayOf(PdfRenderer::class.java, Int::class.javaPrimitiveType), arrayOf(real, index),
    )

    /** Closes the document and, as the platform's renderer does, the descriptor it was given. */
    @Implementation
    fun close() {
        document.close()
        input.close()
    }
}

/** One page: its size in points (turned as the page is shown) and its drawing. */
@Implements(PdfRenderer.Page::class)
class PdfRendererPageStandIn {
    private lateinit var renderer: PdfRendererStandIn
    private var index = 0

    @Implementation
    fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    private fun size(): Pair<Float, Float> {
        val page = renderer.document.getPage(index)
        val box = page.cropBox
        return if (page.rotation % 180 == 0) box.width to box.height else box.height to box.width
    }

    @Implementation fun getWidth(): Int = size().first.toInt()

    @Implementation fun getHeight(): Int = size().second.toInt()

    /** Draws the whole page over the bitmap's pixels, stretched to the bitmap (the app passes no
     *  clip and no transform). */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = destination.width
        val h = destination.height
        val (pw, ph) = size()
        val page = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        page.createGraphics().apply {
            // PDFBox clears the page to the background first: a page has none of its own.
            background = Color(0, true)
            PDFRenderer(renderer.document).renderPageToGraphics(index, this, w / pw, h / ph)
            dispose()
        }
        val pixels = IntArray(w * h).also { destination.getPixels(it, 0, w, 0, 0, w, h) }
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
        image.createGraphics().apply { drawImage(page, 0, 0, null); dispose() }
        image.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation fun close() = Unit
}
