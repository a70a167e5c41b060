package pi

import android.net.Uri
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import ch.WebArgs
import com.torvedor.torvedor.R

/**
 * Runs a navigation; a destination, action or deep link the current graph position cannot reach
 * (or a navigation the controller refuses) goes to onError instead of crashing.
 */
private inline fun safely(onError: (Throwable) -> Unit, navigate: () -> Unit) {
    // NavController throws IllegalArgumentException for an unreachable destination, action or deep
    // link, and IllegalStateException when it has no graph.
    try {
        navigate()
    } catch (e: IllegalArgumentException) {
        onError(e)
    } catch (e: IllegalStateException) {
        // Other exceptions still propagate to the caller.
        onError(e)
    }
}

fun navigateSafely(navController: NavController, uri: Uri, onError: (Throwable) -> Unit) =
    safely(onError) { navController.navigate(uri) }

fun NavController.navigateSafely(directions: NavDirections, onError: (Throwable) -> Unit) =
    safely(onError) { navigate(directions) }

/**
 * actionId may be an action id or a destination id.
 */
fun navigateSafe(navController: NavController, actionId: Int, onError: (Throwable) -> Unit) =
    safely(onError) { navController.navigate(actionId) }

// Opens the web screen at url.
fun NavController.navigateFor(url: String, onError: (Throwable) -> Unit) =
    safely(onError) { navigate(R.id.main_web_fragment, WebArgs.Builder().setUrl(url).build().toBundle()) }

/**
 * The callback is bound to no lifecycle, so it stays registered until the caller removes it.
 */
fun addBackPressedCallback(callback: OnBackPressedCallback, activity: FragmentActivity) =
    activity.onBackPressedDispatcher.addCallback(callback)
