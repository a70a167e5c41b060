/*
 * Holds the app's shared objects as lazy properties and hands them to entry points by assigning
 * their fields. Except for the home URL, nothing is built until first read. An object that needs
 * another reaches it through that property's own lazy read; for example, the auth-token check
 * pulls in the auth state use case and the logged-out observer. The application builds one graph
 * in onCreate and injects itself. Each BaseActivity injects itself from that same graph before its
 * super.onCreate runs.
 */
package app

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.CookieManager
import android.webkit.WebStorage
import auth.AuthStateUseCase
import carousel.VisitorExperienceCarousel
import cleanup.CleanUpSessionUseCase
import clientdata.ClientDataUseCase
import com.torvedor.app.base.SplashActivity
import com.torvedor.app.base.TorveDorApplication
import com.torvedor.app.loading.LoadingFragment
import com.torvedor.app.visitors.ui.VisitorExperienceFragment
import com.torvedor.torvedor.R
import config.HelpConfig
import connectivity.ConnectivityStateObserver
import connectivity.ConnectivityStateProvider
import cookies.CookieManagerUseCase
import deeplink.DeepLinkManager
import dh.ActivityViewModelFactory
import dh.MainWebViewModelFactory
import mapper.DeepLinkDataMapper
import networking.NetworkConfig
import relaunch.RelaunchAppUseCase
import ri.WebConfig
import session.LoggedOutStateObserver
import tracking.TrackingUseCase
import urls.PathResources
import urls.UrlProvider
import vh.CheckAuthTokenUseCase
import xg.ExperienceTracker
import yg.SessionManager

/**
 * The app's singletons, each built on first use: the WebView's CookieManager must not be touched
 * before the application has set the WebView data directory.
 */
class AppGraph(val context: Context) {
    /**
     * Read eagerly when the graph is constructed. The auth state use case and the deep link mapper
     * both use this one value.
     */
    private val webHomeUrl: String = context.getString(R.string.url_web_home)

    val cookieManager: CookieManager by lazy { CookieManager.getInstance() }
    val connectivityManager by lazy { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    val tracker by lazy { ExperienceTracker() }
    val trackingUseCase by lazy { TrackingUseCase() }
    /**
     * Reads webConfig, so the first read of the deep link manager also builds WebConfig.
     */
    val deepLinkManager by lazy { DeepLinkManager(webConfig.homeHostNameSuffix) }
    val deepLinkDataMapper by lazy { DeepLinkDataMapper(webHomeUrl) }

    val authStateUseCase by lazy {
        AuthStateUseCase(cookieManager, webHomeUrl, context.getString(R.string.session_cookie_name))
    }
    val loggedOutStateObserver by lazy { LoggedOutStateObserver() }
    /**
     * Gets the same LoggedOutStateObserver instance that anything else reading
     * loggedOutStateObserver from this graph receives, because each lazy value is created once.
     */
    val checkAuthTokenUseCase by lazy { CheckAuthTokenUseCase(authStateUseCase, loggedOutStateObserver) }
    val clientDataUseCase by lazy { ClientDataUseCase(cookieManager) }
    val cookieManagerUseCase by lazy { CookieManagerUseCase(cookieManager) }
    val cleanUpSessionUseCase by lazy { CleanUpSessionUseCase(cookieManager, WebStorage.getInstance()) }
    val relaunchAppUseCase by lazy { RelaunchAppUseCase(context) }
    val connectivityStateProvider by lazy { ConnectivityStateProvider(connectivityManager) }
    val connectivityStateObserver by lazy { ConnectivityStateObserver(context) }

    val urlProvider by lazy { UrlProvider(context) }
    val pathResources by lazy { PathResources(context) }
    val helpConfig by lazy { HelpConfig(context) }
    val visitorExperienceCarousel by lazy { VisitorExperienceCarousel(context) }

    val networkConfig by lazy { NetworkConfig() }
    val webConfig by lazy { WebConfig(context) }
    val mainWebViewModelFactory by lazy { MainWebViewModelFactory() }

    /**
     * Receives the graph itself rather than single dependencies.
     */
    val viewModelFactory by lazy { ActivityViewModelFactory(this) }

    /**
     * Sets the @Inject fields of the app's entry points.
     */
    fun inject(target: Any) {
        // Matches the target by its runtime type. A target of any type not listed here is left
        // untouched, and each listed type gets only the fields named in its branch.
        when (target) {
            is TorveDorApplication -> {
                target.trackingUseCase = trackingUseCase
                target.deepLinkDataMapper = deepLinkDataMapper
                target.deepLinkManager = deepLinkManager
            }
            is SplashActivity -> {
                // Unlike the other fields, this is a new SessionManager for each SplashActivity
                // instance, built with that activity as its argument, so it is not shared between
                // activities.
                target.sessionManager = SessionManager(target)
                target.cleanUpSessionUseCase = cleanUpSessionUseCase
                target.relaunchAppUseCase = relaunchAppUseCase
                target.activityViewModelFactory = viewModelFactory
                target.cookieManagerUseCase = cookieManagerUseCase
                target.tracker = tracker
                target.trackingUseCase = trackingUseCase
                target.deepLinkManager = deepLinkManager
            }
            is LoadingFragment -> target.tracker = tracker
            is VisitorExperienceFragment -> target.tracker = tracker
        }
    }
}
