package deeplink

import android.net.Uri
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import logging.AppLogger

/**
 * Turns routed deep links into navigation actions. Actions queue until the splash screen collects
 * them, and each one is delivered once.
 */
class DeepLinkManager(private val homeHostSuffix: String) {

    sealed class Action {
        data class Webpage(val url: String) : Action()
        data class External(val uri: Uri) : Action()
        object None : Action()
    }

    /**
     * The channel is unlimited, so trySend never fails for capacity, and links routed before the
     * splash collects simply wait.
     */
    private val actions = Channel<Action>(Channel.UNLIMITED)

    /**
     * receiveAsFlow shares one channel, so with two collectors each action reaches only one of
     * them.
     */
    fun actions(): Flow<Action> = actions.receiveAsFlow()

    /**
     * Routes a direct deep link; [oneLink] is true for an e-mail (ESP) link that resolved to a
     * OneLink.
     */
    fun route(data: DeepLinkData, oneLink: Boolean) {
        AppLogger.log("Routing deep link ${data.url} (OneLink: $oneLink)")
        actions.trySend(action(data))
    }

    /**
     * Routes an e-mail (ESP) link whose source is not a OneLink.
     */
    fun routeDeferred(data: DeepLinkData) {
        AppLogger.log("Routing deferred deep link ${data.url}")
        actions.trySend(action(data))
    }

    /**
     * Links on the web home's domain ([homeHostSuffix]) open in the app; any other link goes to an outside app.
     */
    private fun action(data: DeepLinkData): Action {
        // A missing URL gives None, which is still queued and delivered.
        val uri = data.url?.let(Uri::parse) ?: return Action.None
        // With suffix "x.test", host "a.x.test" becomes Webpage. A URL with no host goes External.
        return if (uri.host?.endsWith(homeHostSuffix) == true) Action.Webpage(uri.toString()) else Action.External(uri)
    }
}
