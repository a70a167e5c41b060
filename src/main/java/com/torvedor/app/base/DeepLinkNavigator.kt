/*
 * Carries out a webpage deep link once the splash view model reports that navigation is ready.
 * Every value collected from navigationReady() first tracks a deep-link event and a main-web
 * navigation event. It then navigates through an internal shopbrand URI that carries the target
 * URL, and falls back to the web screen by id if that fails.
 */
package com.torvedor.app.base

import analytics.EventProperty
import analytics.Screen
import analytics.TrackingEvent
import android.net.Uri
import androidx.navigation.NavController
import com.torvedor.torvedor.R
import deeplink.DeepLinkManager.Action
import kotlinx.coroutines.flow.FlowCollector
import pi.navigateSafely

internal class DeepLinkNavigator(
    private val activity: SplashActivity,
    private val action: Action,
    private val navController: NavController
) : FlowCollector<Boolean> {
    override suspend fun emit(
        value: Boolean
    ) {
        // The cast holds because DeepLinkActionHandler builds this collector only for Webpage
        // actions; any other action would throw ClassCastException here.
        action as Action.Webpage
        val url = action.url
        activity.tracker.track(
            TrackingEvent.DeepLink(
                EventProperty.Url(
                    url
                )
            )
        )
        val deeplinkUri = Uri.parse(
            "shopbrand://webpage"
        ).buildUpon().appendQueryParameter("url", url).build()
        activity.tracker.track(
            TrackingEvent.Navigation(
                EventProperty.Destination(
                    Screen.MainWeb
                )
            )
        )
        val currentDestination = navController.currentDestination
        // While the loading screen is current, it is popped inclusively first, so that Back does
        // not return to it; the deep link is then opened as anywhere else.
        if (
            currentDestination != null &&
            currentDestination.id == R.id.loadingFragment
        ) {
            navController.popBackStack(
                R.id.loadingFragment,
                true
            )
        }
        // The callback receives the failure, logs it and opens the web screen by id instead.
        navigateSafely(
            navController,
            deeplinkUri
        ) { throwable ->
            activity.eventLogger().logError(
                throwable
            )
            navController.navigate(
                R.id.main_web_fragment
            )
        }
    }
}
