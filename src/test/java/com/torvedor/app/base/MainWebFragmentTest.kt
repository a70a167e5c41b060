/*
 * Hosts MainWebFragment inside a real SplashActivity. open navigates the activity's NavController
 * to the main web destination with WebArgs and takes the WebView out of the fragment's wrapper
 * view. Tests drive the page's JavaScript bridge and the AppWebViewClient directly and read the
 * results through the WebView's Robolectric shadow. signIn chains a bridge call, the sign-in
 * activity it starts and a result fed back through receiveResult, idling the looper in between.
 * open must run before web or client are read, since webView is lateinit.
 */
package com.torvedor.app.base

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.navigation.fragment.NavHostFragment
import ch.WebArgs
import com.facebook.AccessToken
import com.facebook.internal.FacebookInitProvider
import com.facebook.login.LoginClient
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.torvedor.app.core.web.TorveDorWebViewWrapper
import com.torvedor.torvedor.AppWebViewClient
import com.torvedor.torvedor.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yi.WebAppBridge

/** The main web screen, made by the app's FragmentFactory in SplashActivity's nav host. */
@RunWith(RobolectricTestRunner::class)
class MainWebFragmentTest {
    // Robolectric does not start manifest providers as the OS does; this one initialises the Facebook SDK.
    private val facebook = Robolectric.setupContentProvider(FacebookInitProvider::class.java)
    private val home = "https://www.torvedor.example/"
    /**
     * Property initialisers run in declaration order, so the provider above is set up before this
     * activity is built.
     */
    private val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    private lateinit var webView: WebView
    private val web get() = shadowOf(webView)
    /**
     * The cast fails if the WebView was given a client of any other type.
     */
    private val client get() = web.webViewClient as AppWebViewClient

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Null when no fragment with the ErrorDialog tag has been added.
     */
    private fun dialogTitle() = activity.supportFragmentManager.findFragmentByTag("ErrorDialog")?.arguments?.getString("title")

    private fun open(url: String) {
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.main_host_fragment) as NavHostFragment
        // The URL travels as the WebArgs bundle; tests later read it back as the baseUrl argument.
        navHost.navController.navigate(R.id.main_web_fragment, WebArgs.Builder().setUrl(url).build().toBundle())
        idle()
        val fragment = navHost.childFragmentManager.primaryNavigationFragment as MainWebFragment
        webView = fragment.requireView().findViewById<TorveDorWebViewWrapper>(R.id.webContainer).webView
    }

    /** Starts a sign-in from the page; the sign-in screen answers with [result]. */
    private fun signIn(login: () -> Unit, result: (Intent) -> Pair<Int, Intent?>) {
        login()
        idle()
        // nextStartedActivityForResult removes the intent it returns, so each signIn sees only the
        // intent its own login call started; if that call started nothing, this line fails on
        // null.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        val (resultCode, data) = result(started)
        shadowOf(activity).receiveResult(started, resultCode, data)
        idle()
    }

    @Test
    fun loadsItsUrlWithHeadersAndBindsSignInResultsToThePage() {
        open(home + "shop")
        assertEquals(home + "shop", web.lastLoadedUrl)
        assertEquals(AppWebViewClient.getAdditionalRequestHeaders(), web.lastAdditionalHttpHeaders)
        val bridge = web.getJavascriptInterface("TorveDorAndroidApp") as WebAppBridge
        val facebookLogin = { bridge.loginWithFacebook("[\"email\"]") }

        // A cancel that carries no data leaves the page untouched and shows no dialog.
        signIn(facebookLogin) { Activity.RESULT_CANCELED to null }
        assertNull(web.lastEvaluatedJavascript)
        assertNull(dialogTitle())

        signIn(facebookLogin) { started ->
            val request = started.getBundleExtra("com.facebook.LoginFragment:Request")!!
                .getParcelable<LoginClient.Request>("request")!!
            // The token contains a double quote. The expected call at the end of this block shows
            // it escaped as \" inside the JavaScript string literal.
            val token = AccessToken("to\"ken", request.applicationId, "user", request.permissions, null, null, null, null, null, null)
            // The request read from the started intent is sent back inside the result, so the
            // result answers that same login.
            Activity.RESULT_OK to Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token))
        }
        assertEquals("onFacebookLoginComplete(\"to\\\"ken\")", web.lastEvaluatedJavascript)

        signIn({ bridge.loginWithGoogle("client-id", "[\"email\"]") }) {
            // An internal error, unlike a plain cancel, raises the error dialog with the Google
            // title.
            Activity.RESULT_CANCELED to Intent().putExtra("googleSignInStatus", Status(CommonStatusCodes.INTERNAL_ERROR))
        }
        assertEquals(activity.getString(R.string.error_google_title), dialogTitle())
    }

    @Test
    fun loggingOutOnThePageClearsHistoryAndCache() {
        open(home)
        val cookies = CookieManager.getInstance()
        cookies.setCookie(home, "session_id=abc")
        // At page finish, history is kept while the session cookie exists; after the cookies are
        // removed, the same call clears both history and cache.
        client.onPageFinished(webView, home + "account")
        assertFalse(web.wasClearHistoryCalled())
        cookies.removeAllCookies(null)
        client.onPageFinished(webView, home + "account")
        idle()
        assertTrue(web.wasClearHistoryCalled())
        assertTrue(web.wasClearCacheCalled())
    }
}
