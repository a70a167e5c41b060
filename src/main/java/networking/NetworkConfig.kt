package networking

import com.torvedor.torvedor.AppWebViewClient

/**
 * The extra headers sent with every page the app loads; the same ones the web client adds to
 * in-app navigation.
 */
class NetworkConfig {
    /**
     * The headers are read on each call, so changes in the web client apply at once.
     */
    fun additionalHeaders(): Map<String, String> = AppWebViewClient.getAdditionalRequestHeaders()
}
