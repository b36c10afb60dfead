package app.network.api.parser

/** Checks on texts a WebView reports. */
object PercentParser {

    /**
     * A % followed by two hex digits, as in "a%20b". A lone "100%" does not match.
     */
    private val escape = Regex("%[0-9A-Fa-f]{2}")

    /**
     * Whether a page title is really an address (a WebView reports the URL, often %-encoded,
     * as the title of a page that has none).
     */
    fun isPercentDecode(text: String): Boolean =
        text.contains("://") || text.startsWith("www.") || escape.containsMatchIn(text)
}
