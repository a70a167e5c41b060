package yg

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.torvedor.torvedor.R
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.AppLogger

/**
 * Google sign-in with the Play Services client, started for result from [activity]; the result
 * comes back through the activity's onActivityResult (its result registry).
 */
class SessionManager(private val activity: ComponentActivity) {

    suspend fun signInWithGoogle(serverClientID: String, scopes: List<String>): SessionState {
        // The server auth code is for the web page's server to exchange for tokens.
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(serverClientID)
        // Each scope string becomes a Scope, added on top of DEFAULT_SIGN_IN.
        scopes.forEach { builder.requestScopes(Scope(it)) }
        // The intent is built before suspending, so any failure here happens before a launcher is
        // registered.
        val signInIntent = GoogleSignIn.getClient(activity, builder.build()).signInIntent

        // Suspends until the sign-in activity returns or the coroutine is cancelled.
        return suspendCancellableCoroutine { continuation ->
            lateinit var launcher: ActivityResultLauncher<Intent>
            // The same RESULT_KEY is used for every sign-in, so only one registration can wait at
            // a time.
            launcher = activity.activityResultRegistry.register(
                RESULT_KEY,
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                launcher.unregister()
                // The launcher is unregistered before resuming, so the key is free for the next
                // sign-in.
                continuation.resume(signInState(result.data))
            }
            // Cancelling frees the key as well, and that sign-in's result is then not delivered.
            continuation.invokeOnCancellation { launcher.unregister() }
            launcher.launch(signInIntent)
        }
    }

    private fun signInState(data: Intent?): SessionState = try {
        // A failed or cancelled sign-in surfaces from getResult as an ApiException.
        val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
        // serverAuthCode may be null and is passed on unchanged.
        SessionState.GoogleSignedIn(account.serverAuthCode)
    } catch (e: ApiException) {
        // A user cancelling sign-in is not an error, so there is no log or dialog.
        if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
            SessionState.Cancelled
        } else {
            // Only failures other than a cancel are logged and shown as an error dialog.
            AppLogger.logError(e)
            SessionState.Error(R.string.error_google_title, R.string.error_google_message)
        }
    }

    companion object {
        /**
         * The result registry key for the sign-in launcher.
         */
        private const val RESULT_KEY = "google_sign_in"
    }
}
