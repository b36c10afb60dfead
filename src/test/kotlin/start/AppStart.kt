/*
 * Drives the app screen by screen under Robolectric. start() builds an activity from an intent and
 * lets the main looper run, then walks the view tree through collectTexts, prints the texts and
 * renders the screen. It then takes the intent that screen started and repeats. The server is up
 * and ServerManager.serverPath is set before the first activity is built, and the server is
 * stopped only after the loop ends.
 */
package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.taldetix.pegasusinvest.LauncherActivity
import cn.taldetix.pegasusinvest.data.util.ServerManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not a test: surefire's default includes leave it out). Starts the server
 * stand-in on 127.0.0.1, launches LauncherActivity as Android would, follows every activity started,
 * prints each screen reached with its texts and writes a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // Port 0 lets the server take any free port; the next line reads the port it actually got.
        val server = stubs.server.StubServer.start(0)
        ServerManager.serverPath = "http://127.0.0.1:${server.port}/"
        val out = File("target/screens").apply { mkdirs() }
        var intent: Intent? = Intent(Intent.ACTION_MAIN).setClassName("com.lighthorse.tmzt", LauncherActivity::class.java.name)
        var step = 0
        // Ends when a screen starts no activity, and caps the walk at ten screens even if screens
        // keep starting one another.
        while (intent != null && step < 10) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() takes the activity through create, start, resume and visible before the view
            // tree is read.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Runs the posts queued while the activity started, so texts set by them are
            // collected.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val root = activity.window.decorView
            val texts = ArrayList<String>()
            collectTexts(root, texts)
            println("Screen ${++step}: ${type.name}${if (activity.isFinishing) " (finished)" else ""}")
            texts.forEach { println("    $it") }
            // A root that was never laid out has zero size, and Bitmap.createBitmap throws on a
            // zero width or height, so no PNG is written for it.
            if (root.width > 0 && root.height > 0) {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // The step number in the name keeps two visits to the same activity in separate
                // files.
                File(out, "$step-${type.simpleName}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            // Takes and removes the next started intent; it is null when none was started, which
            // ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
        server.stop()
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
