/*
 * Decides how each WebView navigation is handled and reports page-load failures. Network URLs on
 * the home host suffix are loaded in the WebView with extra headers when a network is connected,
 * and all other URLs are offered to external URI handlers. Page start and finish toggle the
 * loading indicator and the WebView's visibility. Errors for the page URL recorded in
 * onPageStarted are sent to the Listener, and errors for other requests are dropped.
 * pageLoadErrorOccurred is set by offline or error paths, cleared on each page start, and read in
 * onPageFinished.
 */
package com.torvedor.torvedor

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature

import java.net.URI

import timber.log.Timber

class AppWebViewClient(
        private val connectivityManager: ConnectivityManager,
        private val uriHandlers: List<URIHandler>?,
        private val loadingIndicator: View?,
        private val listener: Listener,
        /**
         * The suffix of the hostname of our home site(s) in the webview.
         */
        private val homeHostNameSuffix: String
) : WebViewClientCompat() {

    companion object {
        const val payloadTooLargeHttpCode = 413

        /**
         * These headers are sent with every URL this client loads itself in
         * shouldOverrideUrlLoading, and getAdditionalRequestHeaders exposes them to other callers.
         */
        private val additionalRequestHeaders = mapOf(
                "TORVEDOR_MOBILE_APP_VERSION" to "1.2.4",
                "TORVEDOR_MOBILE_OS_VERSION" to "Android-${Build.VERSION.SDK_INT}"
        )

        fun getAdditionalRequestHeaders(): Map<String, String> = additionalRequestHeaders

    }

    interface URIHandler {
        fun handleURI(uri: URI): Boolean
    }

    interface Listener {
        fun onPageFinished(url: String?)
        fun onWebViewError(error: WebViewError, failingUrl: String)
        fun onNetworkNotConnected(url: String)
    }

    enum class WebErrorDomain { WebView, HTTP }

    /**
     * Once true, onPageFinished leaves the WebView hidden; onPageStarted resets it for the next
     * load.
     */
    var pageLoadErrorOccurred: Boolean = false

    /**
     * Holds the last URL that got a 413, so cookies are cleared only once for repeated 413s on the
     * same URL.
     */
    private var previousHttpErrorUrl: String? = null

    inner class WebViewError(val domain: WebErrorDomain, val code: Int?, val message: String?) {
        override fun toString(): String = "${domain.name} error $code: $message"
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val urlString: String = request.url.toString()

        Timber.d( "overrideUrlLoading: url = $urlString")

        return if (URLUtil.isNetworkUrl(urlString)) {
            // A null host compares as null != false, so hostless network URLs are also loaded
            // here, the same as hosts ending with the suffix.
            if (request.url.host?.endsWith(homeHostNameSuffix) != false) {
				if (isConnectedToNetwork()) {
					Timber.d("Connected to network; loading URL")
					view.loadUrl(urlString, additionalRequestHeaders)
				}
				else {
					Timber.d("Not connected to network; informing listener.")
					this.pageLoadErrorOccurred = true
					listener.onNetworkNotConnected(urlString)
				}
                // Returning true cancels the WebView's own navigation in both branches, because
                // the URL was either loaded above with headers or reported as offline.
                true
            }
            else {
                // If the request is for a non-Torvedor URL, try to handle the URL externally.
                attemptExternalURIHandling(urlString)
            }
        } else {
            attemptExternalURIHandling(urlString)
        }
    }

    private fun attemptExternalURIHandling(url: String): Boolean {
        try {
            val uri = URI(url)
            // firstOrNull calls the handlers in list order and stops at the first that returns
            // true, so later handlers never see a URI an earlier one claimed; a null list gives
            // null.
            val handler = uriHandlers?.firstOrNull { it.handleURI(uri) }

            if (handler != null) return true
            else Timber.w("No handler found for URI: $uri")
        } catch (e: Exception) {
            Timber.e(e, "Could not parse URI from url: $url")
        }

        // False hands the URL back to the WebView to load itself, both when no handler claims it
        // and when URI parsing throws.
        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Timber.d( "onPageStarted: url = $url")
        // Clearing the flag here stops an error from the previous page from keeping this page
        // hidden in onPageFinished.
        this.pageLoadErrorOccurred = false
        this.urlForLastPageStarted = url
        loadingIndicator?.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Timber.d("onPageFinished: url = $url")
        listener.onPageFinished(url)

        loadingIndicator?.visibility = View.INVISIBLE

        // After an error, setErrorStateAndNotifyListener has already hidden the view, and it must
        // stay hidden so the listener's error UI shows instead.
        if (!this.pageLoadErrorOccurred) {
            view?.visibility = View.VISIBLE
        }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceErrorCompat) {
        // Without this feature, code and description are passed on as null rather than read from
        // the error.
        val featureSupported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_CODE)
        val code = if (featureSupported) error.errorCode else null
        val description = if (featureSupported) error.description.toString() else null

        Timber.e("Received error: request = ${request.method} ${request.url}; error = $code $description; hasGesture = ${request.hasGesture()}")

        if (shouldIgnoreErrorFromRequest(request)) return

        val webError = WebViewError(WebErrorDomain.WebView, code, description)
        setErrorStateAndNotifyListener(view, webError, request.url.toString())
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        Timber.e("onReceivedHttpError: request: ${request.method} ${request.url}; response: ${errorResponse.statusCode} ${errorResponse.reasonPhrase}")

        val urlString: String = request.url.toString()

        val webError: WebViewError
        // The first 413 for a URL clears all cookies and is always reported, even for a
        // subresource, because the ignore check is skipped. A second 413 in a row for the same URL
        // falls through to the ignore check like any other status.
        if (errorResponse.statusCode == payloadTooLargeHttpCode && this.previousHttpErrorUrl != urlString) {
            this.previousHttpErrorUrl = urlString
            Timber.i("clearing cookies")
            CookieManager.getInstance().removeAllCookies(null)
            // NOTE: we don't return here; we still notify the listener.
        } else if (shouldIgnoreErrorFromRequest(request)) {
            return
        }

        webError = WebViewError(
                WebErrorDomain.HTTP,
                errorResponse.statusCode,
                errorResponse.reasonPhrase
        )

        setErrorStateAndNotifyListener(view, webError, request.url.toString())
    }

    /**
     * Set only in onPageStarted and used by shouldIgnoreErrorFromRequest to tell main-page errors
     * from subresource errors.
     */
    private var urlForLastPageStarted: String? = null

    private fun shouldIgnoreErrorFromRequest(request: WebResourceRequest): Boolean {
        // We want to ignore errors from things like ads and tracking pixels.
        // The way we try to do that here is to check if it is the error was from a request for the page itself,
        // or from something else (like a subresource request).
        // If it's from something else, we ignore it.
        return this.urlForLastPageStarted == null || request.url != Uri.parse(this.urlForLastPageStarted)
    }

    /**
     * The flag and the hidden view are set before the listener runs, so a later onPageFinished for
     * this load will not show the page again.
     */
    private fun setErrorStateAndNotifyListener(webView: WebView, error: WebViewError, failingUrl: String) {
        this.pageLoadErrorOccurred = true
        webView.visibility = View.INVISIBLE
        this.listener.onWebViewError(error, failingUrl)
    }

	private fun isConnectedToNetwork(): Boolean {
		// A null activeNetworkInfo, meaning there is no active network, counts as not connected.
		val networkInfo = this.connectivityManager.activeNetworkInfo
		return networkInfo?.isConnected ?: false
	}
}
