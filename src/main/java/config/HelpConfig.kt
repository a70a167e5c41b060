package config

import android.content.Context
import com.torvedor.torvedor.R

/**
 * The help menu: item titles and, position for position, their web paths.
 */
class HelpConfig(private val context: Context) {
    fun items(): Array<String> = context.resources.getStringArray(R.array.help_items)

    /**
     * Both arrays must be the same length, since entry i of each describes menu item i.
     */
    fun urls(): List<String> = context.resources.getStringArray(R.array.help_paths).toList()
}
