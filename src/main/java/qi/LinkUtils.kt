package qi

import android.content.Context
import android.net.Uri
import com.torvedor.torvedor.R

object LinkUtils {
    /**
     * The web site's scheme and host (from the home URL) followed by [path].
     */
    fun build(context: Context, path: String): String {
        val home = Uri.parse(context.getString(R.string.url_web_home))
        return "${home.scheme}://${home.authority}$path"
    }
}
