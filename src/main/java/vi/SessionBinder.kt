package vi

import android.webkit.WebView
import lj.DialogManager
import org.json.JSONObject
import yg.SessionState

/**
 * Hands a sign-in outcome to the page (its JS completion functions) or to the user (an error
 * dialog); a cancel shows nothing. Runs on the main thread.
 */
object SessionBinder {
    fun bind(sessionState: SessionState, dialogManager: DialogManager, webView: WebView) {
        when (sessionState) {
            is SessionState.FacebookSignedIn ->
                webView.evaluateJavascript("onFacebookLoginComplete(${JSONObject.quote(sessionState.accessToken)})", null)
            is SessionState.GoogleSignedIn ->
                webView.evaluateJavascript("onGoogleLoginComplete(${sessionState.serverAuthCode?.let { JSONObject.quote(it) }})", null)
            is SessionState.Error -> dialogManager.show(sessionState.title, sessionState.message)
            SessionState.Cancelled -> Unit
        }
    }
}
