/*
 * Stand-in for the URL parser that MpvPlayer2 imports, which no registry here serves. java.net.URI
 * does the work; text that is no URI, such as a plain path with spaces, parses with no scheme.
 */
package url

import java.net.URI

object UrlParser {
    fun parse(url: String): ParsedUrl {
        val uri = runCatching { URI(url) }.getOrNull()
        return ParsedUrl(url, uri?.scheme, uri?.path ?: url)
    }
}

class ParsedUrl(private val text: String, private val scheme: String?, private val path: String?) {
    fun scheme(): String? = scheme
    fun path(): String? = path
    override fun toString(): String = text
}
