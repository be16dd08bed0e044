package url

import java.net.URLEncoder

/**
 * In escape, URLEncoder turns a space into "+" and "/" into "%2F".
 */
object UrlUtils {
    /** An address as people read it: without the scheme, "www." and a trailing slash. */
    @JvmStatic
    fun format(url: String?): String = (url ?: "").replace(Regex("^[a-zA-Z]+://"), "").removePrefix("www.").removeSuffix("/")

    /** The text escaped to stand in a URL or a file name. */
    @JvmStatic
    fun escape(text: String): String = URLEncoder.encode(text, "UTF-8")
}
