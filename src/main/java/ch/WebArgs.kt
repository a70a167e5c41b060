package ch

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs

/**
 * Nav args of main_web_fragment: the page is [baseUrl] + [path]; an empty [baseUrl] means home.
 */
class WebArgs(val baseUrl: String = "", val path: String = "") : NavArgs {

    fun toBundle(): Bundle = bundleOf(BASE_URL to baseUrl, PATH to path)

    class Builder {
        private var baseUrl = ""

        fun setUrl(url: String) = apply { baseUrl = url }

        // The builder sets only baseUrl, so path is always empty.
        fun build() = WebArgs(baseUrl)
    }

    companion object {
        private const val BASE_URL = "baseUrl"
        private const val PATH = "path"

        @JvmStatic
        fun fromBundle(bundle: Bundle) = WebArgs(bundle.getString(BASE_URL) ?: "", bundle.getString(PATH) ?: "")
    }
}
