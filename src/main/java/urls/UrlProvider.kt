package urls

import android.content.Context
import com.torvedor.torvedor.R
import java.net.URI

// Web URLs on the web home's site.
class UrlProvider(context: Context) {
    private val base = URI(context.getString(R.string.url_web_home))

    fun getUrl(path: String): String = base.resolve(path).toString()

    // Help items name their page by its path.
    fun url(key: String): String = getUrl(key)
}
