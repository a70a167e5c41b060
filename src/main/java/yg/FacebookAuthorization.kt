package yg

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.torvedor.torvedor.R
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.AppLogger

/**
 * Facebook login started from [activity]; its result must be passed to [onActivityResult].
 */
class FacebookAuthorization(private val activity: Activity) {

    /**
     * This instance's onActivityResult must receive the login result, or logIn never resumes.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * Suspends until the SDK reports success, cancel or error through the callback.
     */
    suspend fun logIn(permissions: List<String>): SessionState = suspendCancellableCoroutine { continuation ->
        val loginManager = LoginManager.getInstance()
        // A callback is registered for each login request and unregistered on every outcome, so
        // callbacks of an earlier request do not stack onto the next one.
        val callback = object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) = finish(SessionState.FacebookSignedIn(result.accessToken.token))

            override fun onCancel() = finish(SessionState.Cancelled)

            override fun onError(error: FacebookException) {
                AppLogger.logError(error)
                finish(SessionState.Error(R.string.error_facebook_title, R.string.error_facebook_message))
            }

            private fun finish(state: SessionState) {
                loginManager.unregisterCallback(callbackManager)
                // Each callback path calls finish once, so the continuation resumes exactly once.
                continuation.resume(state)
            }
        }
        loginManager.registerCallback(callbackManager, callback)
        try {
            loginManager.logInWithReadPermissions(activity, permissions)
        } catch (e: FacebookException) {
            // A request that throws is handled like an error: it is logged, the callback is
            // unregistered and the coroutine resumes with an error state.
            callback.onError(e)
        }
    }

    /**
     * Returns false when requestCode does not belong to the Facebook login.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        callbackManager.onActivityResult(requestCode, resultCode, data)
}
