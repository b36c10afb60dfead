/*
 * Downloads a URL into memory on its own thread and reports through the FragmentCallback on that
 * same thread. A URL that cannot be parsed gives -2 with null, a connection, HTTP status or read
 * failure gives -1 with null, and success gives 0 with the bytes. The file name part of the URL is
 * percent-encoded by FileUtils before connecting. The whole body is buffered in a
 * ByteArrayOutputStream before being handed over.
 */
package app.common

import app.ui.callbacks.FragmentCallback
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class DownloadThread (private val url: String, private val callback: FragmentCallback<ByteArray>, name: String) : Thread(name) {

    override fun run() {

        val serverUrl: URL
        try {
            serverUrl = URL(FileUtils.encodeFileNameInUrl(url))
        } catch (e: MalformedURLException) {
            callback.onResult(null, -2, "This url could not be parsed as a URL>>$e")
            return
        }

        val inputStream: InputStream
        try {
            val oc = serverUrl.openConnection() as HttpURLConnection
            oc.setDoInput(true)
            oc.setDefaultUseCaches(false)
            oc.setUseCaches(false)
            oc.setConnectTimeout(15000)
            oc.connect()
            // Any status other than 200 becomes an IOException, so it takes the same -1 path as a
            // connection failure.
            if (oc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw IOException("error[" + oc.getResponseCode() + "], message=" + oc.getResponseMessage())
            }
            inputStream = oc.getInputStream()
        } catch (e: IOException) {
            callback.onResult(null, -1, "An error occurs while downloading file>>$e")
            return
        }

        try {
            val bufferedInputStream = if (inputStream is BufferedInputStream) inputStream else BufferedInputStream(inputStream)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var bufferCount = 0
            while (true) {
                val len = bufferedInputStream.read(buffer)
                if (len == -1) break
                // bufferCount stays 0, so each read is copied from the start of buffer for exactly
                // len bytes.
                out.write(buffer, bufferCount, len)
            }
            out.close()
            callback.onResult(out.toByteArray(), 0, "success")
        } catch (e: IOException) {
            callback.onResult(null, -1, "An error occurs while downloading file>>$e")
        } finally {
            try {
                inputStream.close()
            } catch (e: Throwable) {
                // ignore me
            }
        }
    }
}
