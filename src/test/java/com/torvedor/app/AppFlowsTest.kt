/*
 * Drives SplashActivity under Robolectric from its loading screen through the navigation graph.
 * launch sets the network state, starts the activity with windows marked visible, and runs the
 * main looper for two seconds so the intro animation and the session check finish. Tests then read
 * the NavController's current destination and the baseUrl argument of the top back-stack entry to
 * tell which screen is shown and at which address. A session cookie stands for being signed in, so
 * setUp clears all cookies before each test to keep one test's session out of the next. The last
 * test builds the carousel view model on its own, with no activity.
 */
package com.torvedor.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import carousel.VisitorExperienceCarousel
import com.airbnb.lottie.LottieTask
import com.torvedor.app.base.SplashActivity
import com.torvedor.app.visitors.ui.VisitorExperienceFragment
import com.torvedor.app.visitors.ui.viewmodel.VisitorExperienceViewModel
import com.torvedor.torvedor.LogoErrorView
import com.torvedor.torvedor.R
import java.time.Duration
import logging.AppLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import urls.PathResources
import urls.UrlProvider

/** SplashActivity's nav graph from the loading screen on. */
@RunWith(RobolectricTestRunner::class)
class AppFlowsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val home = "https://www.torvedor.example/"
    private lateinit var activity: SplashActivity
    /**
     * Looks up the nav host again on each read, so it follows whichever activity the latest launch
     * made; reading it before launch throws, because activity is lateinit.
     */
    private val nav get() = (activity.supportFragmentManager.findFragmentById(R.id.main_host_fragment) as NavHostFragment).navController
    /**
     * Null when the controller has no current destination.
     */
    private val destination get() = nav.currentDestination?.id
    /**
     * Null on destinations that carry no baseUrl argument, such as the loading screen or the
     * carousel.
     */
    private val webUrl get() = nav.currentBackStackEntry?.arguments?.getString("baseUrl")
    /**
     * The cast holds only while the carousel is the primary fragment; read on any other screen it
     * throws.
     */
    private val carousel
        get() = (activity.supportFragmentManager.findFragmentById(R.id.main_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as VisitorExperienceFragment

    @Before
    fun setUp() {
        // Lottie's tasks then run inline on the calling thread, so the animation is ready within
        // the test's looper idling instead of on a background pool that the test does not wait
        // for.
        LottieTask.EXECUTOR = java.util.concurrent.Executor { it.run() }
        CookieManager.getInstance().removeAllCookies(null)
    }

    /**
     * Advances the paused looper's clock by two seconds and runs every task due in that window;
     * work posted with a longer delay stays pending.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Passing null as the active network is how Robolectric reports no connection; otherwise the
     * active network is a connected Wi-Fi network.
     */
    private fun online(connected: Boolean) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) else null
    )

    /**
     * With this cookie present, loading ends on the main web screen and not on the carousel.
     */
    private fun signIn() = CookieManager.getInstance().setCookie(home, "session_id=abc")

    private fun launch(connected: Boolean = true) {
        // Set before the activity is built, so the first connectivity check already sees it.
        online(connected)
        // Lottie plays only in a visible window; later windows (the help dialog's list) stay undrawn.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true")
        activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        System.clearProperty("robolectric.areWindowsMarkedVisible")
        idle() // the intro animation ends, then the check runs
    }

    @Test
    fun loadingOfflineShowsNoConnectionAndRetryGoesOn() {
        // Starts offline and with no session cookie. A retry while still offline stays on loading,
        // and a retry after the network returns hides the error and reaches the carousel.
        launch(connected = false)
        val error = activity.findViewById<LogoErrorView>(R.id.logoErrorView)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("No network", error.findViewById<TextView>(R.id.errorTitleTextView).text.toString())
        assertEquals(R.id.loadingFragment, destination)
        error.findViewById<View>(R.id.primaryCTAButton).performClick()
        idle()
        assertEquals(R.id.loadingFragment, destination) // still offline
        online(true)
        error.findViewById<View>(R.id.primaryCTAButton).performClick()
        idle()
        assertEquals(View.GONE, error.visibility)
        assertEquals(R.id.visitorExperienceFragment, destination)
    }

    @Test
    fun loadingConnectivityBackReRunsTheCheck() {
        launch(connected = false)
        // The cookie is set only after launch, so the check re-run by the broadcast is what finds
        // the session.
        signIn()
        online(true)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertEquals(R.id.main_web_fragment, destination)
    }

    @Test
    fun loadingSignedInOpensMainWebScreen() {
        signIn()
        launch()
        assertEquals(R.id.main_web_fragment, destination)
        // getBackStackEntry throws when the destination is not on the stack, so a failure here
        // shows loading was popped and not kept beneath the web screen.
        assertTrue(runCatching { nav.getBackStackEntry(R.id.loadingFragment) }.isFailure) // loading left the stack
    }

    @Test
    fun carouselSwipeBackAndHelp() {
        launch()
        val pager = carousel.layoutBinding.vxCarouselPager
        assertEquals(3, pager.adapter!!.itemCount)
        // The jump skips the smooth-scroll animation, so the page change is immediate.
        pager.setCurrentItem(2, false) // a swipe
        idle()
        // Back from page 2 steps to page 1 and stays on the carousel destination.
        activity.onBackPressed()
        idle()
        assertEquals(1, pager.currentItem)
        assertEquals(R.id.visitorExperienceFragment, destination)
        carousel.layoutBinding.helpButton.performClick()
        idle()
        assertEquals(R.id.helpDialogFragment, destination)
    }

    @Test
    fun carouselBackOnFirstPageLeaves() {
        launch()
        // With the pager on page 0, Back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun postVisitorOpensWebThenCarouselOrFinishesWhenSignedIn() {
        launch()
        carousel.layoutBinding.getStartedButton.performClick()
        idle()
        assertEquals(R.id.main_web_fragment, destination)
        assertEquals("${home}signup", webUrl)
        nav.popBackStack()
        idle()
        assertEquals(R.id.visitorExperienceFragment, destination)
        carousel.layoutBinding.signInButton.performClick()
        idle()
        assertEquals("${home}login", webUrl)
        signIn()
        nav.popBackStack()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun helpItemOpensWebScreenAtItsUrl() {
        launch()
        carousel.layoutBinding.helpButton.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks position 1, the second item of the help list, which maps to the contact help
        // address.
        dialog.listView.performItemClick(null, 1, 1)
        idle()
        assertEquals(R.id.main_web_fragment, destination)
        assertEquals("${home}help/contact", webUrl)
    }

    @Test
    fun carouselPageIndexMustBeAPage() {
        // Built from the app's real dependencies, with no fragment or activity around it.
        val viewModel = VisitorExperienceViewModel(VisitorExperienceCarousel(app), UrlProvider(app), PathResources(app), AppLogger)
        // Both out-of-range calls leave the index at its start value 0, while 2, the last of the
        // three pages, is accepted.
        viewModel.selectPage(3) // one past the last page
        viewModel.selectPage(-1)
        idle()
        assertEquals(0, viewModel.currentIndex.value)
        viewModel.selectPage(2)
        idle()
        assertEquals(2, viewModel.currentIndex.value)
    }
}
