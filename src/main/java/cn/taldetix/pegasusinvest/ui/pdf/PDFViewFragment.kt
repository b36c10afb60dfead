/*
 * Shows a PDF named by the "key_url" argument: the view model downloads it to a local file, and
 * the path it reports back is opened in the PDFView. The shared fields fileUrl and loaded steer
 * the flow, and once a load completes, loaded blocks any further download and pull-to-refresh is
 * switched off. If the saved file fails to open, it is deleted and the same URL is fetched again
 * as raw bytes by a DownloadThread. Those bytes are shown with retry off, so a second failure only
 * shows the failure text. The first download starts in observeViewModel when write-storage
 * permission is held, or else after the permission request returns.
 */
package cn.taldetix.pegasusinvest.ui.pdf

import android.Manifest
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import cn.taldetix.pegasusinvest.data.util.Resource
import cn.taldetix.pegasusinvest.ui.base.BaseFragment
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.lighthorse.tmzt.R
import app.common.AppLogger
import app.common.DownloadThread
import app.common.PermissionChecker
import app.ui.callbacks.FragmentCallback
import kotlinx.android.synthetic.main.fragment_pdf_view.*
import java.io.File

class PDFViewFragment : BaseFragment() {
    private val viewModel: PDFViewModel by lazy {
        ViewModelProvider(this).get(PDFViewModel::class.java)
    }
    /**
     * URL from the arguments; it stays empty when none is given, which makes downloadPdf do
     * nothing.
     */
    private var fileUrl = ""
    /**
     * Set on the UI thread once the PDFView finishes loading; after that, downloadPdf and the
     * permission path skip any new fetch.
     */
    private var loaded = false

    companion object {
        const val DEFAULT_PAGE = 0

    }

    override fun getLayoutId(): Int = R.layout.fragment_pdf_view

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Reads only the "key_url" entry; a null Bundle leaves fileUrl empty.
     */
    override fun handleArguments(args: Bundle?) {
        args?.apply {
            fileUrl = getString("key_url", "")
        }
    }

    override fun observeViewModel() {
        // SUCCESS carries the local file path, opened with retry on so that a broken file triggers
        // the byte re-download; statuses other than SUCCESS and ERROR leave the refresh indicator
        // as it is.
        viewModel.downloadResult.observe(this, Observer {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    srl_pdf.isRefreshing = false
                    it.data?.let { data ->
                        val file = File(data)
                        val configurator: PDFView.Configurator = pdfView.fromFile(file)
                        configurePdfView(data, configurator, true)
                    }
                }
                Resource.Status.ERROR -> {
                    srl_pdf.isRefreshing = false
                    showDownloadFailed()
                }
                else -> {
                }
            }
        })
        // The observer is registered even when already loaded; only the automatic first download
        // is skipped.
        if (loaded) return
        val hasWriteExternalStoragePermission =
            PermissionChecker.hasPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (hasWriteExternalStoragePermission) {
            srl_pdf.isRefreshing = true
            downloadPdf()
        } else {
            // Request code 1 is matched in onRequestPermissionsResult.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }

    override fun initData() {
    }

    private fun showDownloadFailed() {
        tvStatus.text = getString(R.string.hint_file_download_fail)
        tvStatus.visibility = View.VISIBLE
    }

    /**
     * With retry true, fileName is the local path deleted on failure before the bytes are fetched
     * again; with retry false it is not used and a failure only shows the failure text, so
     * re-downloads cannot repeat.
     */
    private fun configurePdfView(fileName: String, configurator: PDFView.Configurator, retry: Boolean) {
        //配置并加载PDF
        configurator.enableAnnotationRendering(true)
                .scrollHandle(DefaultScrollHandle(requireContext()))
                .onPageChange(PageChangeLogger())
                .onLoad(PageLoadCompleteListener())
                .onError {
                    AppLogger.debug.e("pdf", it.message)
                    if (retry) {
                        // the downloaded file does not open: drop it, or every later open reuses it
                        val file = File(fileName)
                        if (file.exists()) {
                            file.delete()
                            AppLogger.debug.e("pdf", "文件打开失败=>>删除旧文件==>>$this")
                        }
                        // The fallback fetch bypasses the view model and the saved file, and its
                        // result arrives in FallbackDownloadListener; only an exception thrown
                        // while creating or starting the thread lands in the catch.
                        try {
                            DownloadThread(fileUrl,
                                    FallbackDownloadListener(), "downloadFile").start()
                        } catch (e: Exception) {
                            //下载失败
                            activity?.runOnUiThread(DownloadFailedNotice(this, 0))
                        }
                    } else {
                        //加载文件失败
                        activity?.runOnUiThread(DownloadFailedNotice(this, 1))
                    }
                }
                .spacing(10)
                .load()
    }

    override fun initViews(view: View?) {
    }

    override fun initListeners() {
        // Pull-to-refresh reuses downloadPdf, so it does nothing once loaded; the refresh view is
        // disabled at that point as well.
        srl_pdf.setOnRefreshListener {
            downloadPdf()
        }
    }

    private fun downloadPdf() {
        if (!loaded) {
            // Only URLs ending in ".pdf" (any case, as the callers check) are fetched; otherwise the
            // refresh indicator set by the caller stays on and no status text appears.
            if (fileUrl.isNotEmpty() && fileUrl.endsWith(".pdf", true)) {
                tvStatus.visibility = View.VISIBLE
                tvStatus.text = getString(R.string.hint_file_loading)
                val context = requireContext()
                // 取路径最后一段作为文件名
                var fileName = fileUrl
                if (!TextUtils.isEmpty(fileName)) {
                    val index = fileName.lastIndexOf(File.separator)
                    if (index != -1) {
                        fileName = fileName.substring(index + 1)
                    }
                }
                // The result comes back through downloadResult, observed in observeViewModel.
                viewModel.download(fileUrl, fileName, context)
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                // As in observeViewModel, the loaded check keeps a finished view from downloading
                // again.
                if ((grantResults.isNotEmpty() && !loaded)) {
                    srl_pdf.isRefreshing = true
                    downloadPdf()
                }
            }
        }
    }

    private inner class PageChangeLogger : OnPageChangeListener {
        override fun onPageChanged(page: Int, pageCount: Int) {
            //通过该方法可以获取当前正在显示的页面(0起始)，总页数
            AppLogger.debug.e("pdf", "page=$page, pageCount=$pageCount")
        }
    }

    private inner class PageLoadCompleteListener : OnLoadCompleteListener {
        override fun loadComplete(nbPages: Int) {
            // Posts the view changes and the loaded flag to the UI thread; once this runs, refresh
            // is disabled and later calls to downloadPdf fetch nothing.
            activity?.runOnUiThread {
                tvStatus.visibility = View.GONE
                srl_pdf.isEnabled = false
                loaded = true
            }
        }
    }

    /**
     * Holds the fragment through an explicit field; codes 0 (the re-download could not start) and
     * 1 (the byte-loaded file failed to open) both show the same failure text.
     */
    private class DownloadFailedNotice(private val pdfViewFragment: PDFViewFragment, private val code: Int) : Runnable {
        override fun run() {
            when (code) {
                0 -> {
                    pdfViewFragment.showDownloadFailed()
                }
                1 -> {
                    pdfViewFragment.showDownloadFailed()
                }
                else -> throw NullPointerException()
            }
        }

    }

    /**
     * Status 0 is treated as success, and the bytes are shown with retry off; any other status
     * shows the failure text.
     */
    private inner class FallbackDownloadListener : FragmentCallback<ByteArray> {
        override fun onResult(bytes: ByteArray?, status: Int, description: String?) {
            this@PDFViewFragment.activity?.runOnUiThread {
                if(status==0){
                    srl_pdf.isRefreshing = false
                    // fileUrl only fills the fileName parameter, which is unused when retry is
                    // false.
                    val configurator: PDFView.Configurator = pdfView.fromBytes(bytes)
                    configurePdfView(fileUrl, configurator, false)
                }else{
                    showDownloadFailed()
                }
            }
        }
    }
}
