/*
 * Hosts the app's navigation graph and drives it from two flows. Relaunch events from the splash
 * view model clean up the session and restart the app. Deep-link actions from the injected manager
 * go to a DeepLinkActionHandler, which is recreated each time the activity reaches STARTED. Resume
 * and pause are reported to the tracking use case, and activity results are passed on to the
 * fragments inside the navigation host.
 */
package com.torvedor.app.base

import analytics.Screen
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.NavHostFragment
import cleanup.CleanUpSessionUseCase
import com.torvedor.torvedor.R
import cookies.CookieManagerUseCase
import databinding.SplashBinding
import deeplink.DeepLinkManager
import events.EventCategory
import fragments.FragmentFactoryProvider
import javax.inject.Inject
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import relaunch.RelaunchAppUseCase
import yg.SessionManager
import dh.ActivityViewModelFactory
import splash.SplashViewModel
import xg.ExperienceTracker
import tracking.TrackingUseCase

/**
 * The entry point for the core application: initializes the UI and the navigation host and
 * navigates according to the deep link actions emitted by the [DeepLinkManager].
 */
class SplashActivity : BaseActivity() {

    @Inject
    lateinit var sessionManager: SessionManager

    @Inject
    lateinit var cleanUpSessionUseCase: CleanUpSessionUseCase

    @Inject
    lateinit var relaunchAppUseCase: RelaunchAppUseCase

    @Inject
    lateinit var activityViewModelFactory: ActivityViewModelFactory

    @Inject
    lateinit var cookieManagerUseCase: CookieManagerUseCase

    @Inject
    lateinit var tracker: ExperienceTracker

    @Inject
    lateinit var trackingUseCase: TrackingUseCase

    @Inject
    lateinit var deepLinkManager: DeepLinkManager

    private val binding: SplashBinding by lazy {
        SplashBinding.inflate(layoutInflater)
    }

    /**
     * The factory is read lazily on first access, so the view model must not be touched before
     * activityViewModelFactory has been injected.
     */
    val viewModel: SplashViewModel by viewModels(
        factoryProducer = ::activityViewModelFactory
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragment factory is installed before super.onCreate because fragments restored from
        // saved state are recreated during that call.
        supportFragmentManager.setFragmentFactory(
            FragmentFactoryProvider.from(this).fragmentFactory()
        )
        super.onCreate(savedInstanceState)
        setTheme(
            R.style.AppTheme
        )
        setContentView(binding.root)

        cookieManagerUseCase()
        tracker.trackScreen(Screen.Splash)

        // The layout must contain a NavHostFragment with this id; otherwise the cast throws.
        val navHostFragment = supportFragmentManager.findFragmentById(
            R.id.main_host_fragment
        ) as NavHostFragment

        val navController = navHostFragment.navController

        // flowWithLifecycle collects relaunch events only while the activity is at least STARTED.
        viewModel.relaunchEvents().flowWithLifecycle(
            lifecycle
        ).onEach {
            cleanUpAndRelaunch()
        }.launchIn(
            this.lifecycleScope
        )

        lifecycleScope.launch {
            // Collection is cancelled when the activity drops below STARTED and restarted on
            // return, each time with a fresh handler bound to the same navController.
            repeatOnLifecycle(
                Lifecycle.State.STARTED
            ) {
                deepLinkManager.actions().collect(
                    DeepLinkActionHandler(
                        this@SplashActivity,
                        navController
                    )
                )
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        trackBackPressed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are forwarded to every fragment in the primary navigation fragment's child
        // manager before the default handling; if any link in that chain is null, nothing is
        // forwarded.
        supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments?.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        viewModel.refresh()
        trackingUseCase.trackResume(this)
    }

    override fun onPause() {
        super.onPause()
        trackingUseCase.trackPause(this)
    }

    private fun trackBackPressed() {
        eventLogger().logEvent(
            "ApplicationBackPressed",
            mapOf<String, Any>(),
            EventCategory.Navigation
        )
    }

    /**
     * The session is cleaned up before the relaunch is requested.
     */
    private fun cleanUpAndRelaunch() {
        cleanUpSessionUseCase()
        relaunchAppUseCase()
    }
}
