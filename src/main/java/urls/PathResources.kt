package urls

import android.content.Context
import com.torvedor.torvedor.R

/**
 * Web paths the visitor carousel's buttons open: primary (get started) and secondary (sign in).
 */
class PathResources(private val context: Context) {
    /**
     * Each call reads the current resources, so the path follows the locale.
     */
    fun getPrimaryPath(): String = context.getString(R.string.vx_primary_path)

    fun getSecondaryPath(): String = context.getString(R.string.vx_secondary_path)
}
