// A plain stand-in for Android's PDF writer (android.graphics.pdf.PdfDocument), whose native
// side Robolectric lacks: a Robolectric shadow (listed in robolectric.properties) whose pages
// are Bitmap-backed canvases; each page's pixels become that page's image in a PDF that PDFBox
// writes. Only the members Zero calls.
package com.cyvalin.zero.standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The document: its pages, each drawn at [PX_PER_PT] pixels a point. */
@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private class Sheet(val info: PdfDocument.PageInfo, val bitmap: Bitmap)

    private val sheets = ArrayList<Sheet>()

    /** No native document to make. */
    @Implementation fun __constructor__() = Unit

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(
            (pageInfo.pageWidth * PX_PER_PT).toInt(), (pageInfo.pageHeight * PX_PER_PT).toInt(), Bitmap.Config.ARGB_8888,
        )
        sheets.add(Sheet(pageInfo, bitmap))
        val canvas = Canvas(bitmap).apply { scale(PX_PER_PT, PX_PER_PT) }
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
    }

    @Implementation fun finishPage(page: PdfDocument.Page) = Unit

    /** Writes every page as a page of its size in points holding its pixels. */
    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { pdf ->
            for (sheet in sheets) {
                val w = sheet.bitmap.width
                val h = sheet.bitmap.height
                val pixels = IntArray(w * h).also { sheet.bitmap.getPixels(it, 0, w, 0, 0, w, h) }
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
                val box = PDRectangle(sheet.info.pageWidth.toFloat(), sheet.info.pageHeight.toFloat())
                val page = PDPage(box).also(pdf::addPage)
                PDPageContentStream(pdf, page).use {
                    it.drawImage(LosslessFactory.createFromImage(pdf, image), 0f, 0f, box.width, box.height)
                }
            }
            pdf.save(out)
        }
    }

    @Implementation fun close() = sheets.clear()

    companion object {
        /** 144 dpi. */
        const val PX_PER_PT = 2f
    }
}
