/*
 * Hosts one WebView inside a FrameLayout, configuring it at construction and, once bind runs,
 * wiring its clients, request headers and logout handling. Page-state callbacks show the view
 * after a successful load, clear history after the initial URL, and report navigation changes
 * through an optional callback. bind must run before loadUrl, because loadUrl reads networkConfig,
 * a lateinit set only in bind. Detaching from the window destroys the WebView, so the wrapper
 * cannot be reused afterwards.
 */
package com.torvedor.app.core.web

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import chromeclient.TorveDorWebChromeClient
import kotlinx.coroutines.launch
import logging.AppLogger
import networking.NetworkConfig
import session.LoggedOutStateObserver
import webcallbacks.WebPageStateListener
import webcallbacks.WebViewListener
import com.torvedor.torvedor.AppWebViewClient
import websettings.WebViewConfigurator

class TorveDorWebViewWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle),
    WebPageStateListener,
    LifecycleObserver {

    /**
     * Owned by this wrapper and destroyed in onDetachedFromWindow.
     */
    val webView = WebView(context)

    var onNavHistoryChangedCallback: ((WebView) -> Unit)? = null
    private var loggedOutStateObserver: LoggedOutStateObserver? = null

    private lateinit var networkConfig: NetworkConfig

    init {
        WebViewConfigurator.configure(webView)
        webView.setLayerType(LAYER_TYPE_HARDWARE, null)

        webView.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_YES)

        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        addView(webView)
    }

    /**
     * Returning true marks this view as a text editor, so an input method can connect to it for
     * fields inside the page.
     */
    override fun onCheckIsTextEditor(): Boolean {
        return true
    }

    private fun onLoggedOut() {
        AppLogger.error("client logged out")
        webView.clearHistory()
        webView.clearCache(true)
    }

    override fun onHistoryChanged() {
        onNavHistoryChangedCallback?.invoke(webView)
    }

    override fun onPageLoaded(pageLoadError: Boolean, isInitialUrl: Boolean) {
        if (!pageLoadError) {
            // Visibility is only ever raised here, so a failed load keeps whatever visibility the
            // view already had.
            visibility = View.VISIBLE
        }
        if (isInitialUrl) {
            AppLogger.debug("Clearing WebView history.")
            // Clearing after the initial URL means back navigation cannot go to pages before the
            // start page.
            webView.clearHistory()
        }

        onNavHistoryChangedCallback?.invoke(webView)
    }

    fun bind(
        torveDorWebViewClient: AppWebViewClient,
        webViewListener: WebViewListener,
        networkConfig: NetworkConfig,
        loggedOutStateObserver: LoggedOutStateObserver,
        lifecycleOwner: LifecycleOwner,
    ) {
        webView.webViewClient = torveDorWebViewClient
        webView.webChromeClient = TorveDorWebChromeClient(webViewListener)

        this.networkConfig = networkConfig
        this.loggedOutStateObserver = loggedOutStateObserver

        // Wipe history and cache each time the user logs out
        loggedOutStateObserver.loggedOutEvents()
            .run { lifecycleOwner.lifecycleScope.launch { collect { onLoggedOut() } } }
    }

    fun loadUrl(url: String) {
        webView.loadUrl(
            url,
            networkConfig.additionalHeaders()
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        webView.clearHistory()
        webView.removeAllViews()
        webView.destroy()
    }
}
