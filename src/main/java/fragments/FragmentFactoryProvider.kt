/*
 * MainWebFragment's activity-bound helpers (Facebook login, Google session, dialogs, view-intent
 * handling) are created new from the activity for each instance. Its other dependencies are read
 * from the AppGraph held by the BaseApplication, which from() looks up.
 */
package fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentFactory
import app.AppGraph
import app.BaseApplication
import com.torvedor.app.base.MainWebFragment
import com.torvedor.torvedor.ViewIntentURIHandler
import lj.DialogManager
import logging.AppLogger
import yg.FacebookAuthorization
import yg.SessionManager

/**
 * Builds the activity's fragments from the object graph: MainWebFragment through its constructor,
 * the others by default and then injected.
 */
class FragmentFactoryProvider private constructor(
    private val activity: FragmentActivity,
    private val graph: AppGraph
) {
    /**
     * Each call returns a new factory object; all of them share this provider's activity and
     * graph.
     */
    fun fragmentFactory(): FragmentFactory = object : FragmentFactory() {
        // The class is loaded first so it can be compared exactly; a subclass of MainWebFragment
        // takes the default path and is injected instead.
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
            if (loadFragmentClass(classLoader, className) == MainWebFragment::class.java) mainWebFragment()
            else super.instantiate(classLoader, className).also(graph::inject)
    }

    private fun mainWebFragment() = with(graph) {
        MainWebFragment(
            mainWebViewModelFactory,
            FacebookAuthorization(activity),
            SessionManager(activity),
            viewModelFactory,
            checkAuthTokenUseCase,
            loggedOutStateObserver,
            AppLogger,
            DialogManager(activity),
            connectivityStateProvider,
            cookieManager,
            networkConfig,
            webConfig,
            ViewIntentURIHandler(activity),
            tracker
        )
    }

    companion object {
        /**
         * The cast throws ClassCastException if the activity's application is not a
         * BaseApplication.
         */
        fun from(activity: FragmentActivity) =
            FragmentFactoryProvider(activity, (activity.application as BaseApplication).graph)
    }
}
