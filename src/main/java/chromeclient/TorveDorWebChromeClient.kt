/*
 * Passes the page's file-input requests from the WebView to a WebViewListener. The listener's
 * Boolean tells the WebView whether it took ownership of the callback.
 */
package chromeclient

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import webcallbacks.WebViewListener

class TorveDorWebChromeClient(private val webViewListener: WebViewListener) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean = webViewListener.onShowFileChooser(filePathCallback)
}
