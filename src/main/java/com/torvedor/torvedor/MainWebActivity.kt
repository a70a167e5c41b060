/*
 * Hosts the app's web front end in one WebView and connects it to native features. onCreate sets
 * up the WebView with a JavaScript bridge, whose Delegate calls come back here for Facebook and
 * Google login and sharing. It also attaches a WebViewClient whose listener callbacks report
 * finished pages, lost network and load errors, and a chrome client that hands file picking to
 * ImageChooser. Results of activities started for a result come back through onActivityResult,
 * which passes them on in a fixed order. Errors appear in a lazily inflated LogoErrorView overlay
 * or a dialog, and Bugsnag breadcrumbs record navigation and back presses.
 */
package com.torvedor.torvedor

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity

import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope

import timber.log.Timber

import websettings.WebViewConfigurator

class MainWebActivity : AppCompatActivity(),
    AppWebViewClient.Listener,
    TorveDorJavascriptInterface.Delegate {

    private val homeURL by lazy {
        getString(R.string.url_web_home)
    }

    private val homeRootUri by lazy {
        Uri.parse(homeURL).buildUpon().path("/").build()
    }

    /**
     * A ViewStub can be inflated only once, so lazy inflation happens on the first error and every
     * later error reuses the same LogoErrorView.
     */
    private val logoErrorView by lazy {
        findViewById<ViewStub>(R.id.logoErrorViewStub).inflate() as LogoErrorView
    }

    /**
     * Load errors with these codes are only left as Bugsnag breadcrumbs in onWebViewError; any
     * other code is sent as a reported exception.
     */
    private val webViewClientErrorsToSilence = arrayOf(
        WebViewClient.ERROR_CONNECT,                  // -6
        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,     // -11
        WebViewClient.ERROR_HOST_LOOKUP               // -2
    )

    /**
     * Shared by loginWithFacebook, which registers callbacks on it, and onActivityResult, which
     * feeds it the login activity's result.
     */
    private val fbCallbackManager: CallbackManager = CallbackManager.Factory.create()
    private val fbLoginManager: LoginManager = LoginManager.getInstance()
    /**
     * Set by loginWithGoogle and read when the sign-in result arrives; a second sign-in before the
     * first result replaces the earlier handler.
     */
    private var googleSignInCompletionHandler: CompletionHandler<GoogleSignInInfo>? = null
    /**
     * Built at field initialisation with function references to this activity, so the chooser can
     * start its picker and show errors; its result returns through onActivityResult.
     */
    private val imageChooser = ImageChooser(this, ::startActivityForResult, ::showErrorDialog)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_web)

        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val homePageHostnameSuffix = HostnameUtils.lastHostnameParts(homeURL, 2)
        val javascriptExecutor = TorveDorJavascriptExecutor(findViewById(R.id.webView))
        val mainURIHandlers = listOf(ViewIntentURIHandler(this))

        // The WebView is looked up by id wherever it is needed instead of being kept in a field.
        findViewById<WebView>(R.id.webView).apply {
            // JavaScript, DOM storage, no zoom, and the app's identifier on the user agent.
            WebViewConfigurator.configure(this)

            // Page scripts reach the bridge as a global object named by JAVASCRIPT_INTERFACE; its
            // calls come back through the Delegate methods below.
            addJavascriptInterface(TorveDorJavascriptInterface(javascriptExecutor, this@MainWebActivity), JAVASCRIPT_INTERFACE)
            setWebViewClient(AppWebViewClient(connectivityManager,
                                              mainURIHandlers,
                                              this@MainWebActivity.findViewById(R.id.loadingIndicator),
                                              this@MainWebActivity,
                                              homePageHostnameSuffix))
            setWebChromeClient(object: WebChromeClient() {
                override fun onShowFileChooser(mWebView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                    // The returned value tells the WebView whether the chooser took the request;
                    // ImageChooser is then expected to deliver the chosen files through
                    // filePathCallback.
                    return imageChooser.open(filePathCallback)
                }
            })
        }

        Timber.d("Loading home URL: $homeURL")
        findViewById<WebView>(R.id.webView).loadUrl(homeURL)
    }

    /**
     * Back first steps through WebView history and only falls through to the activity when none is
     * left. Because onPageFinished clears history on the home page, back from home leaves the
     * activity.
     */
    override fun onBackPressed() {
        findViewById<WebView>(R.id.webView)?.let {
            if (it.canGoBack()) {
                logWebViewBackPressedBreadcrumb(findViewById<WebView>(R.id.webView).url)
                findViewById<WebView>(R.id.webView).goBack()
                return
            }
        }
        logApplicationBackPressedBreadcrumb()
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Order matters: the Facebook manager checks the result first and returns true when it
        // consumed it. Then the Google request code is matched, then the image chooser, and
        // anything left goes to the superclass.
        if (fbCallbackManager.onActivityResult(requestCode, resultCode, intent)) {
            return
        } else if (requestCode == RC_GOOGLE_SIGN_IN) {
            handleGoogleSignInResult(intent)
        } else if (imageChooser.onActivityResult(requestCode, resultCode, intent)) {
            return
        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    fun showErrorDialog(@StringRes title: Int, @StringRes message: Int) {
        ErrorDialogFragment.newInstance(
            resources,
            title,
            message
        ).show(supportFragmentManager, ERROR_DIALOG_TAG)
    }

    private fun isHomeURL(url: String): Boolean {
        return (url == homeURL) || (Uri.parse(url) == homeRootUri)
    }

    private fun logNavigationBreadcrumb(url: String) {
        Bugsnag.leaveBreadcrumb(
            "WebViewOnPageFinished",
            mapOf("url" to url),
            BreadcrumbType.NAVIGATION)
    }

    private fun logWebViewBackPressedBreadcrumb(url: String) {
        Bugsnag.leaveBreadcrumb(
            "WebViewOnBackPressed",
            mapOf("url" to url),
            BreadcrumbType.NAVIGATION)
    }

    private fun logApplicationBackPressedBreadcrumb() {
        Bugsnag.leaveBreadcrumb(
            "ApplicationBackPressed",
            mapOf(),
            BreadcrumbType.NAVIGATION)
    }

    private fun handleGoogleSignInResult(signInResult: Intent?) {
        GoogleSignIn.getSignedInAccountFromIntent(signInResult).let { task ->
            try {
                // getResult throws ApiException when sign-in failed, so the success path only runs
                // with a real account.
                val account = task.getResult(ApiException::class.java)
                val serverAuthCode = account.serverAuthCode
                Timber.d("Google server auth code received")
                googleSignInCompletionHandler?.onComplete(GoogleSignInInfo(serverAuthCode))
            } catch (e: ApiException) {
                // Cancellation returns from the whole method because let is inline, so the handler
                // is neither called nor cleared on this path.
                if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    // User canceled Google Login
                    return
                }
                Timber.e(e, "Google Login error")
                Bugsnag.notify(e)
                showErrorDialog(R.string.error_google_title, R.string.error_google_message)
            }
        }
        // Reached after success or after a reported error, so the next loginWithGoogle starts with
        // no stale handler.
        googleSignInCompletionHandler = null
    }

    private fun makeShareLinkContent(url: String): ShareLinkContent {
        return ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(url))
            .build()
    }

    // AppWebViewClient.Listener

    override fun onPageFinished(url: String?) {
        if (url != null) {
            if (isHomeURL(url)) {
                Timber.d("Clearing WebView history.")
                // Dropping history on home means pages visited before reaching home cannot be
                // returned to with back.
                findViewById<WebView>(R.id.webView).clearHistory()
            }
            logNavigationBreadcrumb(url)
        }
    }

    override fun onNetworkNotConnected(url: String) {
        Timber.e("Network not connected: url = $url")

        // The retry button hides the overlay and reloads the same URL that could not be fetched.
        logoErrorView.presentError(
            getString(R.string.no_network_error_title),
            getString(R.string.no_network_message),
            ButtonConfiguration(getString(R.string.try_again_title)) {
                logoErrorView.visibility = View.GONE
                findViewById<WebView>(R.id.webView).loadUrl(url)
            }
        )

        logoErrorView.visibility = View.VISIBLE
    }

    override fun onWebViewError(error: AppWebViewClient.WebViewError, failingUrl: String) {
        val message = "WebViewError: $error; failing URL: $failingUrl"
        Timber.e(message)

        if (webViewClientErrorsToSilence.contains(error.code)) {
            Bugsnag.leaveBreadcrumb(message)
        } else {
            Bugsnag.notify(Exception(message))
        }

        var errorMessage = R.string.general_error_message_can_retry
        // A payload-too-large code switches to its own retry message; any other code keeps the
        // general one.
        if (error.code == AppWebViewClient.payloadTooLargeHttpCode) {
            errorMessage = R.string.payload_too_large_error_message_can_retry
        }

        // Unlike onNetworkNotConnected, this overlay offers two choices: retry the current page or
        // load the home URL.
        logoErrorView.run {
            presentError(
                getString(R.string.fashion_emergency_error_title),
                getString(errorMessage),
                ButtonConfiguration(getString(R.string.try_again_title)) {
                    logoErrorView.visibility = View.GONE
                    this@MainWebActivity.findViewById<WebView>(R.id.webView).reload()
                },
                ButtonConfiguration(getString(R.string.go_home_title)) {
                    logoErrorView.visibility = View.INVISIBLE
                    this@MainWebActivity.findViewById<WebView>(R.id.webView).loadUrl(homeURL)
                }
            )

            visibility = View.VISIBLE
        }
    }

    // TorveDorJavascriptInterface.Delegate

    override fun loginWithFacebook(permissions: List<String>, completionHandler: CompletionHandler<AccessToken>) {
        // A fresh callback is registered on every call and each outcome unregisters it, so
        // repeated logins do not stack callbacks. The completion handler is only called on
        // success.
        fbLoginManager.registerCallback(fbCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                completionHandler.onComplete(loginResult.accessToken)
                fbLoginManager.unregisterCallback(fbCallbackManager)
            }

            override fun onCancel() {
                // User canceled Facebook Login
                fbLoginManager.unregisterCallback(fbCallbackManager)
            }

            override fun onError(error: FacebookException) {
                Timber.e(error, "Facebook Login error")
                Bugsnag.notify(error)
                showErrorDialog(R.string.error_facebook_title, R.string.error_facebook_message)
                fbLoginManager.unregisterCallback(fbCallbackManager)
            }
        })
        // The login activity's result comes back through onActivityResult to fbCallbackManager,
        // which calls the callback registered above.
        fbLoginManager.logInWithReadPermissions(this, permissions)
    }

    override fun loginWithGoogle(serverClientID: String, scopes: List<String>, completionHandler: CompletionHandler<GoogleSignInInfo>) {
        googleSignInCompletionHandler = completionHandler

        // Asks for a server auth code for the given client ID plus each requested scope; every
        // requestScopes call adds to the builder.
        var builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(serverClientID)
        for (scope in scopes.map { Scope(it) }) {
            builder = builder.requestScopes(scope)
        }

        val gso = builder.build()
        val googleSignInClient  = GoogleSignIn.getClient(this, gso)
        val signInIntent = googleSignInClient.signInIntent

        // The result returns to onActivityResult under RC_GOOGLE_SIGN_IN and is handled by
        // handleGoogleSignInResult.
        startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN)
    }

    override fun shareURLViaFacebookPost(url: String?) {
        // A null URL shows nothing.
        url?.let {
            ShareDialog.show(this, makeShareLinkContent(it))
        }
    }

    override fun shareURLViaFacebookMessenger(url: String?) {
        // When Messenger cannot show link content, an error dialog is shown instead and nothing is
        // shared.
        if (!MessageDialog.canShow(ShareLinkContent::class.java)) {
            showErrorDialog(R.string.error_facebook_messenger_cant_share_title,
                R.string.error_facebook_messenger_cant_share_message)
            return
        }

        // The URL must be non-null here; a null value throws NullPointerException.
        MessageDialog.show(this, makeShareLinkContent(url!!))
    }

    /**
     * Errors sent from the web page use the overlay without any buttons.
     */
    override fun onError(@StringRes title: Int, @StringRes message: Int) {
        logoErrorView.run {
            presentError(getString(title), getString(message))
            visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * The global name under which page JavaScript sees the bridge object.
         */
        private const val JAVASCRIPT_INTERFACE = "TorveDorAndroidApp"
        /**
         * Matched in onActivityResult to send a result to Google sign-in handling.
         */
        private const val RC_GOOGLE_SIGN_IN = 1
        private const val ERROR_DIALOG_TAG = "ErrorDialog"
    }
}
