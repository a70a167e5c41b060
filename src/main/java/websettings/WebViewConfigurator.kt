package websettings

import android.webkit.WebSettings
import android.webkit.WebView

/**
 * The settings of the app's WebViews, the web shell's MainWebActivity included.
 */
object WebViewConfigurator {
    fun configure(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Both zoom controls and pinch zoom are turned off.
            setSupportZoom(false)
            // Pages render while off screen, so they appear without blank frames, at some memory
            // cost.
            offscreenPreRaster = true
            // The app's identifier is appended to the default user agent string.
            userAgentString = "${WebSettings.getDefaultUserAgent(webView.context)} com.torvedor.torvedor 1.2.4 (359)"
        }
    }
}
