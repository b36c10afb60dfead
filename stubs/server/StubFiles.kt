// Stand-in for the app's backend (which cannot be had): the files its answers point at, built from the store —
// PDF attachments, the upgrade apk (with Content-Length and Range), images (plain PNGs), H5 pages and uploads.
package stubs.server

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object StubFiles {

    /** Which kind of file a path names, or null for an API path. */
    fun route(path: String): Pair<String, String>? = when {
        path.startsWith("files/upload/") -> "upload" to path.substringAfterLast('/')
        path.startsWith("files/") && path.endsWith(".pdf") -> "pdf" to path.removePrefix("files/")
        path.startsWith("files/") && path.endsWith(".apk") -> "apk" to path.removePrefix("files/").removeSuffix(".apk")
        path.startsWith("img/") -> "img" to path.removePrefix("img/")
        path.startsWith("h5/") && path.endsWith(".html") -> "h5" to path.removePrefix("h5/").removeSuffix(".html")
        else -> null
    }

    fun serve(st: StubStore, r: Req, kind: String, name: String) {
        val file: Pair<String, ByteArray>? = synchronized(st) {
            when (kind) {
                "upload" -> st.uploads[name]?.let { it.type to it.bytes }
                "pdf" -> st.seed.notices.flatMap { it.files }.firstOrNull { it.name == name }?.let { "application/pdf" to pdf(it) }
                "apk" -> st.seed.versions.firstOrNull { "app-${it.version}" == name }?.let { v ->
                    "application/vnd.android.package-archive" to ByteArray(v.size) { i -> (i * 31 + v.id * 7).toByte() }
                }
                "img" -> name.takeIf { it.endsWith(".png") && it in images(st) }?.let { "image/png" to png(it.hashCode() and 0xffffff) }
                "h5" -> st.seed.pages.firstOrNull { it.page == name }?.let { "text/html; charset=utf-8" to html(st, r, it).toByteArray() }
                else -> null
            }
        }
        if (file == null) return StubServer.send(r.ex, 404, "text/plain", "not found: $name".toByteArray())
        val (type, bytes) = file
        val range = r.ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        if (range == null) return StubServer.send(r.ex, 200, type, bytes, mapOf("Accept-Ranges" to "bytes"))
        val from = range.groupValues[1].toLong()
        val to = minOf(range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, bytes.size - 1L)
        if (from >= bytes.size || from > to)
            return StubServer.send(r.ex, 416, "text/plain", "range not satisfiable".toByteArray(), mapOf("Content-Range" to "bytes */${bytes.size}"))
        StubServer.send(r.ex, 206, type, bytes.copyOfRange(from.toInt(), to.toInt() + 1), mapOf("Content-Range" to "bytes $from-$to/${bytes.size}"))
    }

    /** The image names the store's answers point at. */
    private fun images(st: StubStore) = st.seed.robots.map { it.img } + st.seed.products.flatMap { p -> p.strategies.map { it.img } } +
        st.seed.lives.map { it.img } + st.seed.contact["qr"] + st.seed.users.map { it.headImg }

    private fun html(st: StubStore, r: Req, page: SPage): String {
        val live = r.query["id"]?.let { id -> st.seed.lives.firstOrNull { it.id.toString() == id } }
        val text = if (live != null) "${live.title}：${live.intro}（${st.liveStart(live).format(st.time)}）" else page.text
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${page.name}</title></head>" +
            "<body><h1>${page.name}</h1><p>$text</p></body></html>"
    }

    /** A valid PDF with the file's page count, each page naming the file and its number. */
    fun pdf(file: SFile): ByteArray {
        val objects = mutableListOf<String>()
        val kids = (0 until file.pages).joinToString(" ") { "${4 + it * 2} 0 R" }
        objects += "<< /Type /Catalog /Pages 2 0 R >>"
        objects += "<< /Type /Pages /Kids [$kids] /Count ${file.pages} >>"
        objects += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        for (i in 1..file.pages) {
            val text = "BT /F1 18 Tf 72 720 Td (${file.name.replace(Regex("[()\\\\]"), "")} - page $i of ${file.pages}) Tj ET"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + (i - 1) * 2} 0 R >>"
            objects += "<< /Length ${text.length} >>\nstream\n$text\nendstream"
        }
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** A solid 96x96 PNG of one colour. */
    fun png(rgb: Int, size: Int = 96): ByteArray = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, rgb)
        ImageIO.write(image, "png", out)
    }.toByteArray()

    /** The first file part of a multipart body (any multipart subtype): file name, content type and bytes. */
    fun multipart(r: Req): Triple<String, String, ByteArray>? {
        val boundary = r.ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return null
        val text = String(r.raw, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).map { it.removePrefix("\r\n") }.firstNotNullOfOrNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@firstNotNullOfOrNull null
            val type = Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: "application/octet-stream"
            Triple(String(name.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8), type,
                part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }
}
