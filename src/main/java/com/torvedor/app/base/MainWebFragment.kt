/*
 * Hosts the app's main web page in a web view and lets that page call back into native code for
 * dialogs and Google or Facebook sign-in. Sign-in requests and activity results go to a view model
 * scoped to the host activity, so its state outlives this fragment's view. Session state from that
 * view model is pushed into the web view through SessionBinder while the fragment is started. The
 * page address comes from navigation arguments, and the home link is built from a string resource.
 */
package com.torvedor.app.base

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.torvedor.torvedor.R
import dh.ActivityViewModelFactory
import dh.MainWebViewModel
import dh.MainWebViewModelFactory
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import lj.DialogManager
import qi.LinkUtils
import vh.CheckAuthTokenUseCase
import session.LoggedOutStateObserver
import logging.AppLogger
import connectivity.ConnectivityStateProvider
import networking.NetworkConfig
import ri.WebConfig
import com.torvedor.torvedor.ViewIntentURIHandler as UriHandler
import xg.ExperienceTracker
import yg.FacebookAuthorization
import yg.SessionManager
import vi.SessionBinder
import analytics.Screen
import yi.WebAppBridge
import ch.WebArgs

class MainWebFragment(
    private val mainWebViewModelFactory: MainWebViewModelFactory,
    private val facebookAuthorization: FacebookAuthorization,
    private val googleAuthorization: SessionManager,
    activityViewModelFactory: ActivityViewModelFactory,
    checkAuthTokenUseCase: CheckAuthTokenUseCase,
    loggedOutStateObserver: LoggedOutStateObserver,
    logger: AppLogger,
    private val dialogManager: DialogManager,
    connectivityStateProvider: ConnectivityStateProvider,
    cookieManager: CookieManager,
    networkConfig: NetworkConfig,
    webConfig: WebConfig,
    uriHandler: UriHandler,
    private val tracker: ExperienceTracker
) : BaseWebFragment(
    checkAuthTokenUseCase,
    loggedOutStateObserver,
    logger,
    dialogManager,
    connectivityStateProvider,
    cookieManager,
    networkConfig,
    webConfig,
    activityViewModelFactory,
    uriHandler,
    tracker
), WebAppBridge.WebAppCallbacks {

    /**
     * Reads activityViewModel on first use, so this is the same activity-scoped instance and not a
     * second view model.
     */
    private val viewModel: MainWebViewModel by lazy { activityViewModel }

    private val args: WebArgs by navArgs()

    override fun showDialog(title: Int, message: Int) {
        dialogManager.show(title, message)
    }

    /**
     * Calls from the page arrive off the main thread. Launching in lifecycleScope runs the sign-in
     * on the main dispatcher and cancels it if the fragment is destroyed.
     */
    override fun loginWithGoogle(serverClientID: String, scopes: List<String>) {
        lifecycleScope.launch {
            viewModel.authenticateGoogle(googleAuthorization, serverClientID, scopes)
        }
    }

    override fun loginWithFacebook(permissions: List<String>) {
        lifecycleScope.launch {
            viewModel.authenticateFacebook(facebookAuthorization, permissions)
        }
    }

    override val activityViewModel: MainWebViewModel by activityViewModels { mainWebViewModelFactory }

    /**
     * The view model sees the result first, together with the Facebook authorization. When it
     * returns true the result is consumed; otherwise the base class handles it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (viewModel.handleActivityResult(
                facebookAuthorization,
                requestCode,
                resultCode,
                data
            )
        ) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // flowWithLifecycle collects only while the fragment is at least STARTED, so session
        // updates pause while it is stopped and resume when it starts again.
        viewModel.sessionState().flowWithLifecycle(lifecycle).onEach { sessionState ->
            SessionBinder.bind(sessionState, dialogManager, binding.webContainer.webView)
        }.launchIn(lifecycleScope)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStatusBarColor(R.color.colorSurface)
        tracker.trackScreen(Screen.MainWeb)
        // The page reaches this fragment's callbacks through the name "TorveDorAndroidApp"; the
        // web content must use that exact name, so renaming it breaks the bridge.
        binding.webContainer.webView.addJavascriptInterface(WebAppBridge(this), "TorveDorAndroidApp")
    }

    /**
     * Built once on first access; requireContext throws if the fragment is not attached at that
     * moment.
     */
    override val homeUrl: String by lazy {
        LinkUtils.build(requireContext(), getString(R.string.link_path_home))
    }
    /**
     * Read from the navigation arguments on every access rather than cached.
     */
    override val webBaseUrl: String
        get() = args.baseUrl
    override val webPath: String
        get() = args.path

}
