// Stand-in for the listener interfaces of com.github.barteksc:android-pdf-viewer (not served here):
// the three the app sets on PDFView.Configurator.
package com.github.barteksc.pdfviewer.listener

/** Called once the document is open, with its number of pages. */
fun interface OnLoadCompleteListener {
    fun loadComplete(nbPages: Int)
}

/** Called when the shown page changes (0-based), with the number of pages. */
fun interface OnPageChangeListener {
    fun onPageChanged(page: Int, pageCount: Int)
}

/** Called when the document cannot be opened. */
fun interface OnErrorListener {
    fun onError(t: Throwable)
}
