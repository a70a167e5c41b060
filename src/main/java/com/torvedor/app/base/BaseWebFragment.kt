/*
 * Runs the web screen's lifecycle around one WebView wrapper. onCreateView inflates the layout;
 * onViewCreated builds an AppWebViewClient with this fragment as its listener, binds it to the
 * wrapper and loads the start page. From then on the client's callbacks drive the screen. A
 * finished page updates the wrapper and rechecks the sign-in token, while offline and load errors
 * swap in the error view, whose buttons hide it again before acting. Subclasses supply the URLs
 * and the activity view model. File inputs reach the image chooser through onShowFileChooser, and
 * its result comes back through onActivityResult.
 */
package com.torvedor.app.base

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.torvedor.app.core.ui.ext.viewLifecycle
import com.torvedor.app.core.web.TorveDorWebViewWrapper
import com.torvedor.torvedor.AppWebViewClient
import com.torvedor.torvedor.ButtonConfiguration
import com.torvedor.torvedor.ImageChooser
import com.torvedor.torvedor.LogoErrorView
import com.torvedor.torvedor.R
import connectivity.ConnectivityStateProvider
import dh.ActivityViewModelFactory
import lj.DialogManager
import logging.AppLogger
import networking.NetworkConfig
import ri.WebConfig
import session.LoggedOutStateObserver
import vh.CheckAuthTokenUseCase
import webcallbacks.WebViewListener
import wj.BaseFragment
import xg.ExperienceTracker

/**
 * A screen showing the site in a [TorveDorWebViewWrapper]: it opens [webBaseUrl] + [webPath]
 * (or [homeUrl]) with the extra headers; links on the site stay in it, others go to [uriHandler];
 * load errors and being offline show the error view with a retry; a logout wipes its history and
 * cache; a file input opens the image chooser.
 */
abstract class BaseWebFragment(
    private val checkAuthTokenUseCase: CheckAuthTokenUseCase,
    private val loggedOutStateObserver: LoggedOutStateObserver,
    private val logger: AppLogger,
    private val dialogManager: DialogManager,
    private val connectivityStateProvider: ConnectivityStateProvider,
    private val cookieManager: CookieManager,
    private val networkConfig: NetworkConfig,
    private val webConfig: WebConfig,
    activityViewModelFactory: ActivityViewModelFactory,
    private val uriHandler: AppWebViewClient.URIHandler,
    tracker: ExperienceTracker
) : BaseFragment(), AppWebViewClient.Listener, WebViewListener {

    /**
     * Assigned in onCreateView. Every other method here reaches the views through it, so they
     * expect the fragment's view to exist.
     */
    protected var binding: FragmentMainWebBinding by viewLifecycle()

    protected abstract val homeUrl: String
    protected abstract val webBaseUrl: String
    protected abstract val webPath: String
    protected abstract val activityViewModel: ViewModel

    private lateinit var webViewClient: AppWebViewClient
    /**
     * Remembers the first URL loaded, so onPageFinished can tell the wrapper whether the finished
     * page is that one.
     */
    private var initialUrl: String? = null
    /**
     * Lazy because requireContext needs the fragment to be attached. The chooser is started as
     * this fragment's own request, so its result comes back through onActivityResult below.
     */
    private val imageChooser by lazy { ImageChooser(requireContext(), ::startActivityForResult, dialogManager::show) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMainWebBinding.inflate(inflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This fragment is passed as the client's listener, so page-finished, network and error
        // callbacks land in the overrides below. The handler list holds only the injected URI
        // handler.
        webViewClient = AppWebViewClient(
            connectivityManager,
            listOf(uriHandler),
            binding.loadingIndicator,
            this,
            webConfig.homeHostNameSuffix
        )
        // The wrapper gets its client and listener before loadUrl runs below, so callbacks for the
        // first page reach this fragment.
        binding.webContainer.bind(webViewClient, this, networkConfig, loggedOutStateObserver, viewLifecycleOwner)
        // For example, webBaseUrl "B" and webPath "/p" give "B/p". An empty webBaseUrl ignores
        // webPath entirely and uses homeUrl.
        val url = if (webBaseUrl.isEmpty()) homeUrl else webBaseUrl + webPath
        initialUrl = url
        loadUrl(url)
    }

    override fun onPause() {
        super.onPause()
        // Writes the session cookies to storage, so a restart sees the same sign-in state.
        cookieManager.flush()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The chooser returns false for other request codes, which then go to the base class. Its
        // own code is consumed here even when no callback is pending.
        if (!imageChooser.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>): Boolean =
        imageChooser.open(filePathCallback)

    override fun onPageFinished(url: String?) {
        // The second argument is true only when the finished URL equals the first one loaded; any
        // later page gives false.
        binding.webContainer.onPageLoaded(webViewClient.pageLoadErrorOccurred, url == initialUrl)
        // A page may have ended the web session; the use case reports a logout when it did.
        checkAuthTokenUseCase()
    }

    override fun onNetworkNotConnected(url: String) {
        logger.error("Network not connected: url = $url")
        // The offline error has only a retry button and no go-home button. Retry reruns loadUrl,
        // which checks connectivity again and can show this same error again.
        showError(R.string.no_network_error_title, R.string.no_network_message, button(R.string.try_again_title) {
            loadUrl(url)
        })
    }

    override fun onWebViewError(error: AppWebViewClient.WebViewError, failingUrl: String) {
        logger.error("WebViewError: $error; failing URL: $failingUrl")
        // Only the payload-too-large HTTP code gets its own message; every other error gets the
        // general message. Both cases keep the same title and the same two buttons.
        val message = if (error.code == AppWebViewClient.payloadTooLargeHttpCode) {
            R.string.payload_too_large_error_message_can_retry
        } else {
            R.string.general_error_message_can_retry
        }
        // Try again reloads whatever page the web view currently holds, while go home goes through
        // loadUrl and so rechecks connectivity first.
        showError(
            R.string.fashion_emergency_error_title,
            message,
            button(R.string.try_again_title) { binding.webContainer.webView.reload() },
            button(R.string.go_home_title) { loadUrl(homeUrl) }
        )
    }

    /**
     * Offline, the no-network error (whose retry tries [url] again) is shown instead of loading.
     */
    private fun loadUrl(url: String) {
        if (connectivityStateProvider.isConnected()) {
            binding.webContainer.loadUrl(url)
        } else {
            onNetworkNotConnected(url)
        }
    }

    /**
     * Every button hides the error view before running its action, so an action that fails again
     * can show the view anew.
     */
    private fun button(@StringRes title: Int, action: () -> Unit) = ButtonConfiguration(getString(title)) {
        binding.errorView.visibility = View.GONE
        action()
    }

    /**
     * goHome defaults to null, because the offline error passes only a retry button.
     */
    private fun showError(
        @StringRes title: Int,
        @StringRes message: Int,
        retry: ButtonConfiguration,
        goHome: ButtonConfiguration? = null
    ) {
        binding.errorView.presentError(getString(title), getString(message), retry, goHome)
        binding.errorView.visibility = View.VISIBLE
    }
}

/**
 * The views of fragment_main_web.
 */
class FragmentMainWebBinding(val root: View) {
    val webContainer: TorveDorWebViewWrapper = root.findViewById(R.id.webContainer)
    val loadingIndicator: ProgressBar = root.findViewById(R.id.loadingIndicator)
    val errorView: LogoErrorView = root.findViewById(R.id.webErrorView)

    companion object {
        // Inflates without attaching. The fragment returns this root from onCreateView, and the
        // framework adds it to the container.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?) =
            FragmentMainWebBinding(inflater.inflate(R.layout.fragment_main_web, parent, false))
    }
}
