/*
 * Turns page calls into Delegate calls. List arguments are decoded at once on the calling thread,
 * and the delegate then runs on the main thread. Sign-in results return to the page through the
 * executor when the CompletionHandler given to the delegate fires.
 */
package com.torvedor.torvedor

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import androidx.annotation.StringRes

import com.facebook.AccessToken

import org.json.JSONArray

/**
 * The page's bridge, exposed as "TorveDorAndroidApp". Lists arrive as JSON array strings. Calls
 * come in on the WebView's JavaBridge thread, so each is passed to the delegate on the main thread.
 */
class TorveDorJavascriptInterface(
        private val executor: TorveDorJavascriptExecutor,
        private val delegate: Delegate
) {

    interface Delegate {
        fun loginWithFacebook(permissions: List<String>, completionHandler: CompletionHandler<AccessToken>)
        fun loginWithGoogle(serverClientID: String, scopes: List<String>, completionHandler: CompletionHandler<GoogleSignInInfo>)
        fun shareURLViaFacebookPost(url: String?)
        fun shareURLViaFacebookMessenger(url: String?)
        fun onError(@StringRes title: Int, @StringRes message: Int)
    }

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls in.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun loginWithFacebook(permissions: String) {
        // Parsed before posting. A malformed JSON string throws JSONException on the bridge
        // thread, and the delegate is never called. For example, "[\"email\"]" gives a one-item
        // list.
        val permissionList = parseList(permissions)
        mainHandler.post {
            delegate.loginWithFacebook(permissionList, object : CompletionHandler<AccessToken> {
                override fun onComplete(result: AccessToken) = executor.facebookLoginComplete(result.token)
            })
        }
    }

    @JavascriptInterface
    fun loginWithGoogle(serverClientID: String, scopes: String) {
        val scopeList = parseList(scopes)
        mainHandler.post {
            delegate.loginWithGoogle(serverClientID, scopeList, object : CompletionHandler<GoogleSignInInfo> {
                // Only the server auth code is passed on, and it may be null; in that case the
                // executor sends JS null to the page.
                override fun onComplete(result: GoogleSignInInfo) = executor.googleLoginComplete(result.serverAuthCode)
            })
        }
    }

    @JavascriptInterface
    fun shareURLViaFacebookPost(url: String?) {
        mainHandler.post { delegate.shareURLViaFacebookPost(url) }
    }

    @JavascriptInterface
    fun shareURLViaFacebookMessenger(url: String?) {
        mainHandler.post { delegate.shareURLViaFacebookMessenger(url) }
    }

    @JavascriptInterface
    fun onError() {
        // Takes no details from the page and always reports the generic title with the retry
        // message.
        mainHandler.post { delegate.onError(R.string.error_generic_title, R.string.general_error_message_can_retry) }
    }

    companion object {
        /**
         * Lists arrive from the page as JSON array strings (both bridges use this encoding).
         */
        fun parseList(json: String): List<String> = JSONArray(json).let { array -> List(array.length()) { array.getString(it) } }
    }
}
