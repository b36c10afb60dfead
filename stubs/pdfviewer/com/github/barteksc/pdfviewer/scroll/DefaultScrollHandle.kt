// Stand-in for the scroll handle of com.github.barteksc:android-pdf-viewer (not served here):
// a small label on the PDFView that shows the current page number.
package com.github.barteksc.pdfviewer.scroll

import android.content.Context
import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView

interface ScrollHandle {
    fun setupLayout(pdfView: PDFView)
    fun setPageNum(pageNum: Int)
}

/**
 * A static label, unlike the library's draggable handle.
 */
class DefaultScrollHandle(context: Context) : TextView(context), ScrollHandle {

    override fun setupLayout(pdfView: PDFView) {
        gravity = Gravity.CENTER
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        pdfView.addView(this, lp)
    }

    /** pageNum is 1-based. */
    override fun setPageNum(pageNum: Int) {
        text = pageNum.toString()
    }
}
