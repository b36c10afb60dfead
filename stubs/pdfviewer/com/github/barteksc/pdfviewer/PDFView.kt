// Stand-in for com.github.barteksc.pdfviewer.PDFView (android-pdf-viewer; the original is not
// served, and the served fork renders through native pdfium code this host cannot load).
// It opens the file or bytes it is given, checks the PDF header, counts the pages (the
// "/Type /Page" objects, not "/Pages"), and calls the listeners the app sets; it draws no page.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.scroll.ScrollHandle
import java.io.File
import java.io.IOException

class PDFView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /** Number of pages of the open document (0 before one is open). */
    var pageCount: Int = 0
        private set

    private var scrollHandle: ScrollHandle? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun fromFile(file: File): Configurator = Configurator { file.readBytes() }

    fun fromBytes(bytes: ByteArray?): Configurator =
        Configurator { bytes ?: throw IOException("no document bytes") }

    inner class Configurator internal constructor(private val source: () -> ByteArray) {
        private var onLoad: OnLoadCompleteListener? = null
        private var onPageChange: OnPageChangeListener? = null
        private var onError: OnErrorListener? = null
        private var handle: ScrollHandle? = null
        /**
         * Stored, never read: this stub draws nothing, while the library draws with annotations
         * and spacing.
         */
        private var annotationRendering = false
        private var spacing = 0

        fun enableAnnotationRendering(enable: Boolean) = apply { annotationRendering = enable }
        fun scrollHandle(handle: ScrollHandle?) = apply { this.handle = handle }
        fun onLoad(listener: OnLoadCompleteListener?) = apply { onLoad = listener }
        fun onPageChange(listener: OnPageChangeListener?) = apply { onPageChange = listener }
        fun onError(listener: OnErrorListener?) = apply { onError = listener }
        fun spacing(spacing: Int) = apply { this.spacing = spacing }

        /** Opens the document in the background; the listeners are called on the main thread. */
        fun load() {
            Thread {
                val result = try {
                    Result.success(countPages(source()))
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                mainHandler.post {
                    result.onSuccess { pages ->
                        pageCount = pages
                        handle?.let { if (scrollHandle !== it) it.setupLayout(this@PDFView) }
                        scrollHandle = handle
                        handle?.setPageNum(1)
                        onLoad?.loadComplete(pages)
                        onPageChange?.onPageChanged(0, pages)
                    }.onFailure { onError?.onError(it) }
                }
            }.start()
        }
    }

    companion object {
        private val pageObject = Regex("/Type\\s*/Page(?![A-Za-z])")

        /** The pages of a PDF document; an IOException when the bytes are not one or hold none. */
        fun countPages(bytes: ByteArray): Int {
            val text = String(bytes, Charsets.ISO_8859_1)
            if (!text.startsWith("%PDF-")) throw IOException("not a PDF document")
            // Pages inside compressed object streams go uncounted here; the library counts them.
            val pages = pageObject.findAll(text).count()
            if (pages == 0) throw IOException("no pages in the document")
            return pages
        }
    }
}
