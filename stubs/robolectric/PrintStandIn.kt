// A plain stand-in for Android's print service behind android.print.PrintManager, which
// Robolectric lacks: a Robolectric shadow (listed in robolectric.properties) whose one printer
// is a folder, `printer/` under the app's files folder. Only the members Zero calls.
package com.cyvalin.zero.standin

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Prints as the system's print flow runs an app's document, on the main thread: start, a layout
 * with the attributes the app asked for, a write of all pages into the printer's next file
 * (`printer/job-<n>.pdf`), then finish, once the job has completed, failed or been cancelled
 * as the app's callbacks said.
 */
@Implements(PrintManager::class)
class PrintStandIn {
    @RealObject private lateinit var real: PrintManager
    private val jobs = HashMap<PrintJobId, PrintJobInfo>()

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob {
        val id = PrintJobId()
        val info = PrintJobInfo().apply {
            setId(id)
            label = printJobName
            state = PrintJobInfo.STATE_QUEUED
        }
        jobs[id] = info
        val main = Handler(Looper.getMainLooper())
        fun end(state: Int) = main.post {
            info.state = state
            documentAdapter.onFinish()
        }
        val printer = File(RuntimeEnvironment.getApplication().filesDir, "printer").apply { mkdirs() }
        val out = File(printer, "job-${printer.list().orEmpty().size + 1}.pdf")
        main.post {
            documentAdapter.onStart()
            val asked = attributes ?: PrintAttributes.Builder().build()
            documentAdapter.onLayout(null, asked, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(document: PrintDocumentInfo, changed: Boolean) {
                    val dest = ParcelFileDescriptor.open(
                        out, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE,
                    )
                    documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), dest, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<PageRange>) = done(PrintJobInfo.STATE_COMPLETED)
                        override fun onWriteFailed(error: CharSequence?) = done(PrintJobInfo.STATE_FAILED)
                        override fun onWriteCancelled() = done(PrintJobInfo.STATE_CANCELED)
                        private fun done(state: Int) {
                            runCatching { dest.close() }
                            if (state != PrintJobInfo.STATE_COMPLETED) out.delete()
                            end(state)
                        }
                    })
                }

                override fun onLayoutFailed(error: CharSequence?) { end(PrintJobInfo.STATE_FAILED) }

                override fun onLayoutCancelled() { end(PrintJobInfo.STATE_CANCELED) }
            }, Bundle().apply { putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false) })
        }
        return ReflectionHelpers.callConstructor(
            PrintJob::class.java,
            ClassParameter.from(PrintJobInfo::class.java, info),
            ClassParameter.from(PrintManager::class.java, real),
        )
    }

    /** What a job asks about itself (PrintJob.isFailed and the like). */
    @Implementation fun getPrintJobInfo(printJobId: PrintJobId): PrintJobInfo? = jobs[printJobId]
}
