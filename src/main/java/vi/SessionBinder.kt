package vi

import android.webkit.WebView
import com.torvedor.torvedor.TorveDorJavascriptExecutor
import lj.DialogManager
import yg.SessionState

/**
 * Hands a sign-in outcome to the page (through the web shell's script executor) or to the user
 * (an error dialog); a cancel shows nothing.
 */
object SessionBinder {
    /**
     * Call on the main thread, since WebView and dialogs require it.
     */
    fun bind(sessionState: SessionState, dialogManager: DialogManager, webView: WebView) {
        when (sessionState) {
            is SessionState.FacebookSignedIn -> TorveDorJavascriptExecutor(webView).facebookLoginComplete(sessionState.accessToken)
            is SessionState.GoogleSignedIn -> TorveDorJavascriptExecutor(webView).googleLoginComplete(sessionState.serverAuthCode)
            is SessionState.Error -> dialogManager.show(sessionState.title, sessionState.message)
            // A cancel shows no dialog and tells the page nothing.
            SessionState.Cancelled -> Unit
        }
    }
}
