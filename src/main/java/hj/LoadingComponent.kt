package hj

import android.view.View
import com.torvedor.torvedor.ButtonConfiguration
import com.torvedor.torvedor.LogoErrorView
import com.torvedor.torvedor.R

/**
 * Shows the loading screen's connection states on the activity's LogoErrorView: hidden while
 * loading, the no-connection error with a retry button when offline.
 */
class LoadingComponent(private val host: LogoErrorView) {

    fun showLoading() {
        // While loading, the whole error view is hidden.
        host.visibility = View.GONE
    }

    fun showNoConnection(retry: () -> Unit) {
        val context = host.context
        // The texts are read from the host's context, so they follow its locale.
        host.presentError(
            context.getString(R.string.no_network_error_title),
            context.getString(R.string.no_internet_connection),
            ButtonConfiguration(context.getString(R.string.try_again_title), retry)
        )
        // The view is shown only after its texts and button are set.
        host.visibility = View.VISIBLE
    }
}
