package mapper

import android.net.Uri
import deeplink.DeepLinkData
import deeplink.DeepLinkParameter
import org.json.JSONObject

/**
 * Reads the target of an AppsFlyer click event; a path is resolved against the web home URL.
 */
class DeepLinkDataMapper(private val webHomeUrl: String) {

    fun map(clickEvent: JSONObject): DeepLinkData {
        val value = clickEvent.optString(DeepLinkParameter.DeepLinkValue.key).trim()
        // A missing key also gives an empty string, so both cases mean no target.
        if (value.isEmpty()) return DeepLinkData(null)
        // A value with a scheme is kept whole.
        if (Uri.parse(value).scheme != null) return DeepLinkData(value)
        return DeepLinkData(webHomeUrl.trimEnd('/') + "/" + value.trimStart('/'))
    }
}
