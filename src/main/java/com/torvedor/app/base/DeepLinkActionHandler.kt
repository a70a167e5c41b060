package com.torvedor.app.base

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.navigation.NavController
import com.torvedor.torvedor.R
import deeplink.DeepLinkManager.Action
import kotlinx.coroutines.flow.FlowCollector

internal class DeepLinkActionHandler(
    private val activity: SplashActivity,
    private val navController: NavController
) : FlowCollector<Action> {
    override suspend fun emit(
        value: Action
    ) {
        handleAction(
            value
        )
    }

    private suspend fun handleAction(
        action: Action,
    ) {
        // Webpage actions wait on navigationReady; the collect suspends this handler until that
        // flow completes, so later actions queue behind it.
        when (action) {
            is Action.Webpage -> {
                activity.viewModel.navigationReady().collect(
                    DeepLinkNavigator(
                        activity,
                        action,
                        navController
                    )
                )
            }

            is Action.External -> {
                // After handing the URI to an outside app (if one views it), the web screen is
                // shown so the app is not left on the splash or loading screen on return.
                try {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            action.uri
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                }
                navController.navigate(
                    R.id.main_web_fragment
                )
            }

            Action.None -> Unit
        }
    }
}
