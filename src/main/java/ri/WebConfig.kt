package ri

import android.content.Context
import com.torvedor.torvedor.HostnameUtils
import com.torvedor.torvedor.R

/**
 * Links whose host ends with [homeHostNameSuffix] stay in the app's web view.
 */
class WebConfig(context: Context) {
    /**
     * Computed once from the home URL when the config is created.
     */
    val homeHostNameSuffix: String =
        HostnameUtils.lastHostnameParts(context.getString(R.string.url_web_home), 2)
}
