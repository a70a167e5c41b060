package com.torvedor.torvedor

import android.webkit.WebView

import org.json.JSONObject

/**
 * Hands sign-in results to the page by calling its JS functions on the main thread.
 */
class TorveDorJavascriptExecutor(private val webView: WebView) {

    fun facebookLoginComplete(accessToken: String) {
        // The token is quoted as a JSON string, so quotes or backslashes in it can't break the
        // script.
        evaluate("onFacebookLoginComplete(${JSONObject.quote(accessToken)})")
    }

    fun googleLoginComplete(serverAuthCode: String?) {
        // A null code reaches the page as the JS value null, not the string "null".
        evaluate("onGoogleLoginComplete(${serverAuthCode?.let { JSONObject.quote(it) } ?: "null"})")
    }

    private fun evaluate(script: String) {
        webView.post { webView.evaluateJavascript(script, null) }
    }
}
