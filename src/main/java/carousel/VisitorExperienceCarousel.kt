package carousel

import android.content.Context
import com.torvedor.torvedor.R

/**
 * The visitor carousel's pages, one text each.
 */
class VisitorExperienceCarousel(context: Context) {
    /**
     * The list is read once when built, so it doesn't follow later resource changes.
     */
    val items: List<String> = context.resources.getStringArray(R.array.vx_carousel_pages).toList()
}
