/*
 * Drives the PDF screen through FunctionActivity with flag 15, a page title and a document URL,
 * and checks how the screen handles quarter-report.pdf and a missing file from the test server.
 * Before each test, setUp starts the server, marks external storage as mounted and grants the
 * write permission. Each test then builds a fresh activity. The cached property names the file the
 * screen writes after downloading, so a test can delete it or plant a broken one before opening.
 * Tests poll with waitUntil until the PDFView reports its pages or the status text shows the
 * failure.
 */
package cn.taldetix.pegasusinvest.ui.pdf

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.common.FileUtils
import cn.taldetix.pegasusinvest.data.util.ServerManager
import cn.taldetix.pegasusinvest.ui.base.FunctionActivity
import com.github.barteksc.pdfviewer.PDFView
import com.lighthorse.tmzt.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import testutil.TestServer
import testutil.waitUntil

/** The PDF screen (FunctionActivity flag 15) against the server stand-in's files/quarter-report.pdf (3 pages). */
@RunWith(RobolectricTestRunner::class)
class PDFViewFragmentTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each access asks FileUtils again for the cache file
     * named quarter-report.pdf.
     */
    private val cached get() = FileUtils.getCacheFile(app, "quarter-report.pdf")

    @Before
    fun setUp() {
        TestServer.start()
        // Storage state and permission are set before any activity is built, so the screen already
        // finds both when it opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun open(url: String): FunctionActivity {
        val intent = Intent(app, FunctionActivity::class.java)
            .putExtra("flag", 15).putExtra("pageTitle", "季报").putExtra("key_url", url)
        // setup() takes the activity through create, start and resume, so its views exist and
        // loading has begun when it is returned.
        return Robolectric.buildActivity(FunctionActivity::class.java, intent).setup().get()
    }

    @Test
    fun downloadsCachesAndShowsThePages() {
        // Deleting first makes the screen download the document rather than read a file left
        // behind by another test.
        cached.delete()
        val activity = open(ServerManager.serverPath + "files/quarter-report.pdf")
        val pdfView = activity.findViewById<PDFView>(R.id.pdfView)
        // Polls until the document is parsed: 3 is the page count of quarter-report.pdf.
        waitUntil { pdfView.pageCount == 3 }
        assertEquals("季报", activity.findViewById<TextView>(R.id.tv_app_title).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvStatus).visibility)
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.srl_pdf).isEnabled)
        assertTrue(cached.length() > 0)
    }

    @Test
    fun brokenCachedFileIsDroppedAndTheDocumentFetchedAgain() {
        cached.parentFile?.mkdirs()
        // Plain text under the PDF's name, so the cache file exists but cannot be opened as a
        // document.
        cached.writeText("not a document")
        val activity = open(ServerManager.serverPath + "files/quarter-report.pdf")
        val pdfView = activity.findViewById<PDFView>(R.id.pdfView)
        waitUntil { pdfView.pageCount == 3 }
        // Three pages shown while the cache file no longer exists means the screen deleted the bad
        // copy and displayed a freshly fetched one.
        assertFalse(cached.exists())
    }

    @Test
    fun missingDocumentShowsTheFailure() {
        // The server has no file at this path, so the download fails.
        val activity = open(ServerManager.serverPath + "files/none.pdf")
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        waitUntil { status.text == app.getString(R.string.hint_file_download_fail) }
        assertEquals(View.VISIBLE, status.visibility)
    }
}
