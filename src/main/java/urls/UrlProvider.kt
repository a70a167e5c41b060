package urls

import android.content.Context
import qi.LinkUtils

/**
 * Web URLs on the web home's site.
 */
class UrlProvider(private val context: Context) {
    /**
     * path must start with "/", because LinkUtils adds no separator.
     */
    fun getUrl(path: String): String = LinkUtils.build(context, path)

    // Help items name their page by its path.
    fun url(key: String): String = getUrl(key)
}
