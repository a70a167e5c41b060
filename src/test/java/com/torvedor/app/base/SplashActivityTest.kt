/*
 * Exercises SplashActivity through its controller. Most tests run setup() on the default builder,
 * while the app-link test swaps controller for one built from a VIEW intent. route pushes a URL
 * into the application's DeepLinkManager and then idles the main looper so the activity can act on
 * it. Assertions read the NavController destination, the intents recorded by the activity shadow,
 * the cookie store and the captured log.
 */
package com.torvedor.app.base

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import androidx.navigation.fragment.NavHostFragment
import app.BaseApplication
import com.torvedor.torvedor.R
import deeplink.DeepLinkData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The splash screen's deep-link actions, relaunch on logout and Back. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val home = "https://www.torvedor.example/"
    /**
     * A var so a test can replace it before setup; activity below always reads the current one.
     */
    private var controller = Robolectric.buildActivity(SplashActivity::class.java)
    private val activity get() = controller.get()
    private val navController get() =
        (activity.supportFragmentManager.findFragmentById(R.id.main_host_fragment) as NavHostFragment).navController

    private fun route(url: String) {
        (activity.application as BaseApplication).graph.deepLinkManager.route(DeepLinkData(url), false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun appLinkOpensTheWebScreenAtItsUrlInPlaceOfLoading() {
        controller = Robolectric.buildActivity(
            SplashActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://shopbrand.onelink.me/abc"))
        ).setup()
        // When started from the app link, the activity stays on loading until a route arrives.
        assertEquals(R.id.loadingFragment, navController.currentDestination?.id)
        route(home + "shop")
        assertEquals(R.id.main_web_fragment, navController.currentDestination?.id)
        assertEquals(home + "shop", navController.currentBackStackEntry?.arguments?.getString("baseUrl"))
        // No previous entry means the web screen replaced loading and was not pushed above it.
        assertNull(navController.previousBackStackEntry)
    }

    @Test
    fun externalLinkGoesToAnOutsideAppAndShowsTheWebScreen() {
        controller.setup()
        route("https://elsewhere.example/x")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://elsewhere.example/x"), started.data)
        assertEquals(R.id.main_web_fragment, navController.currentDestination?.id)
    }

    @Test
    fun externalLinkNoAppViewsStillShowsTheWebScreen() {
        controller.setup()
        // Makes startActivity throw when no activity resolves the intent, as it would on a device
        // with no handler. Routing still ends on the web screen.
        shadowOf(activity.application).checkActivities(true)
        route("https://elsewhere.example/x")
        assertEquals(R.id.main_web_fragment, navController.currentDestination?.id)
    }

    @Test
    fun lostSessionCleansUpAndRelaunches() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie(home, "session_id=abc")
        controller.setup()
        // The session cookie goes while another cookie stays, so the pause and resume below find
        // cookies but no session.
        cookies.removeAllCookies(null)
        cookies.setCookie(home, "pref=1")
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // Every cookie for the site is removed, not only the session one.
        assertNull(cookies.getCookie(home))
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, relaunch.component?.className)
        // Compared for equality, so the relaunch carries exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, relaunch.flags)
    }

    @Test
    fun backLogsAnEvent() {
        controller.setup()
        activity.onBackPressed()
        // ShadowLog records every android.util.Log call, so this matches the event by a substring
        // of its message.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("ApplicationBackPressed") })
    }
}
