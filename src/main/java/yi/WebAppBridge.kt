package yi

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.annotation.StringRes
import com.torvedor.torvedor.R
import com.torvedor.torvedor.TorveDorJavascriptInterface.Companion.parseList

/**
 * The page's bridge on the app's web screen (JS name "TorveDorAndroidApp", as in the web shell).
 * Lists arrive as JSON array strings; calls come in on the WebView's JavaBridge thread, so each is
 * passed to the callbacks on the main thread.
 */
class WebAppBridge(private val callbacks: WebAppCallbacks) {

    /**
     * These callbacks run on the main thread, after the bridge call has already returned.
     */
    interface WebAppCallbacks {
        fun showDialog(@StringRes title: Int, @StringRes message: Int)
        fun loginWithGoogle(serverClientID: String, scopes: List<String>)
        fun loginWithFacebook(permissions: List<String>)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun loginWithFacebook(permissions: String) {
        // The list is parsed on the bridge thread, so the posted callback gets a ready list.
        val permissionList = parseList(permissions)
        mainHandler.post { callbacks.loginWithFacebook(permissionList) }
    }

    @JavascriptInterface
    fun loginWithGoogle(serverClientID: String, scopes: String) {
        val scopeList = parseList(scopes)
        mainHandler.post { callbacks.loginWithGoogle(serverClientID, scopeList) }
    }

    @JavascriptInterface
    fun onError() {
        // The page only signals that an error occurred; the title and message are fixed here.
        mainHandler.post { callbacks.showDialog(R.string.error_generic_title, R.string.general_error_message_can_retry) }
    }
}
