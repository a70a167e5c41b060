/*
 * Tests MainWebActivity with its real WebView wiring. The activity is set up at construction, and
 * the WebView's shadow exposes the AppWebViewClient, the TorveDorJavascriptInterface registered
 * under TorveDorAndroidApp, and the last load, reload and JavaScript calls. Tests call client and
 * bridge methods as the WebView would, using request() for main-frame GETs, and feed activity
 * results back through the activity shadow for Google sign-in and the file chooser. resolves
 * registers an outside handler so that intents for external links or the camera resolve.
 */
package com.torvedor.torvedor

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import com.facebook.internal.FacebookInitProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Web shell, page bridge and image upload, driven the way the WebView and the device would. */
@RunWith(RobolectricTestRunner::class)
class MainWebActivityTest {
    // Robolectric does not start manifest providers as the OS does; this one initialises the Facebook SDK.
    init { Robolectric.setupContentProvider(FacebookInitProvider::class.java) }

    /**
     * Runs after the init block above, since initialisers run in declaration order, so the
     * Facebook SDK is ready when the activity is created.
     */
    private val activity = Robolectric.buildActivity(MainWebActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val web = shadowOf(webView)
    private val client = web.webViewClient as AppWebViewClient
    private val bridge = web.getJavascriptInterface("TorveDorAndroidApp") as TorveDorJavascriptInterface
    private val home = activity.getString(R.string.url_web_home)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Null when no ErrorDialog fragment is showing.
     */
    private fun dialogTitle() = activity.supportFragmentManager.findFragmentByTag("ErrorDialog")?.arguments?.getString("title")
    /**
     * Robolectric's package manager resolves nothing by default, so only intents registered here
     * find a handler.
     */
    private fun resolves(intent: Intent) = shadowOf(activity.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "Other" } })
    /**
     * Sends an error response with no MIME type, encoding or headers for url, as a main-frame
     * request.
     */
    private fun httpError(url: String, code: Int) =
        client.onReceivedHttpError(webView, request(url), WebResourceResponse(null, null, code, "Error", null, null))

    @Test
    fun loadsHomeWithAppUserAgentAndRoutesLinks() {
        assertEquals(home, web.lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" com.torvedor.torvedor 1.2.4 (359)"))
        // A link on the site is handled by the app, which loads it itself with the extra headers.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(home + "account")))
        assertEquals(home + "account", web.lastLoadedUrl)
        assertEquals(AppWebViewClient.getAdditionalRequestHeaders(), web.lastAdditionalHttpHeaders)
        val outside = "https://maps.example.org/place"
        // With no app to handle the outside link, the client returns false and the WebView loads
        // it itself. Once a handler resolves, the client returns true and starts a VIEW intent
        // instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(outside)))
        resolves(Intent(Intent.ACTION_VIEW, Uri.parse(outside)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request(outside)))
        assertEquals(outside, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun offlineLinkShowsErrorWhoseTryAgainReloadsThatLink() {
        // With no active network, following a link shows the no-network error, and its Try again
        // button loads that same link and hides the overlay.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        client.shouldOverrideUrlLoading(webView, request(home + "cart"))
        assertEquals(activity.getString(R.string.no_network_error_title), text(R.id.errorTitleTextView))
        click(R.id.primaryCTAButton)
        assertEquals(home + "cart", web.lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.logoErrorView).visibility)
    }

    @Test
    fun pageErrorsShowOverlayAnd413ClearsCookiesOnce() {
        client.onPageStarted(webView, home, null)
        httpError("https://ads.example.org/pixel.gif", 500)
        // The ViewStub leaves the hierarchy once it inflates, so finding it still means the
        // overlay was never shown for the error from another host.
        assertNotNull(activity.findViewById(R.id.logoErrorViewStub)) // sub-resource error ignored
        val cookies = CookieManager.getInstance()
        // Sets the cookie and sends a 413 twice. The first 413 clears the cookie, giving null,
        // while the second leaves "s=1" in place, so clearing happens only once.
        val cookieAfter413 = List(2) { cookies.setCookie(home, "s=1"); httpError(home, 413); cookies.getCookie(home) }
        assertEquals(listOf(null, "s=1"), cookieAfter413)
        assertEquals(activity.getString(R.string.payload_too_large_error_message_can_retry), text(R.id.errorMessageTextView))
        // The retry button reloads the current page once.
        click(R.id.primaryCTAButton)
        assertEquals(1, web.reloadInvocations)
        // After moving to another page, the secondary button loads home.
        client.shouldOverrideUrlLoading(webView, request(home + "x"))
        click(R.id.secondaryCTAButton)
        assertEquals(home, web.lastLoadedUrl)
    }

    @Test
    fun backWalksWebHistoryWhichHomeClears() {
        // When the WebView can go back, Back steps through web history.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        // Finishing on the home URL clears the history.
        client.onPageFinished(webView, home)
        assertTrue(web.wasClearHistoryCalled())
    }

    @Test
    fun pageBridgeSignsInWithGoogleAndReportsErrors() {
        // Each call starts the sign-in flow from the bridge and answers it with the given result
        // code and data.
        fun signIn(resultCode: Int, result: Intent) {
            bridge.loginWithGoogle("client-id", "[\"email\"]")
            idle()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, result)
            idle()
        }
        // A cancelled sign-in shows no dialog.
        signIn(Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
        assertNull(dialogTitle())
        // With this default account, the page receives the completion call with null as its
        // argument.
        signIn(Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()))
        assertEquals("onGoogleLoginComplete(null)", web.lastEvaluatedJavascript)
        // An internal error, unlike a cancel, shows the Google error dialog.
        signIn(Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(CommonStatusCodes.INTERNAL_ERROR)))
        assertEquals(activity.getString(R.string.error_google_title), dialogTitle())
    }

    @Test
    fun pageBridgeShowsErrors() {
        // onError shows the overlay with the generic title, while a failed Messenger share shows a
        // dialog.
        bridge.onError()
        idle()
        assertEquals(activity.getString(R.string.error_generic_title), text(R.id.errorTitleTextView))
        bridge.shareURLViaFacebookMessenger(home)
        idle()
        assertEquals(activity.getString(R.string.error_facebook_messenger_cant_share_title), dialogTitle())
    }

    @Test
    fun fileInputHandsCapturedPickedOrNoImagesToPage() {
        // Makes the camera intent resolvable so that the chooser offers it.
        resolves(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        val results = mutableListOf<List<Uri>>()
        // Opens the chooser, answers it with the given result and returns the chooser intent that
        // was started.
        fun choose(resultCode: Int, data: Intent?): Intent {
            web.webChromeClient.onShowFileChooser(webView, ValueCallback { results += it.toList() }, params)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            return chooser
        }
        // An OK result with no data hands back the camera's output URI, taken from the first
        // initial intent. Picked data hands back its URI, and a cancel hands back an empty list.
        val camera = choose(Activity.RESULT_OK, null).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        choose(Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery/1")))
        choose(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!), listOf(Uri.parse("content://gallery/1")), emptyList()), results)
        // The captured photo's address is a content URI from the app's file provider.
        assertTrue(results[0][0].toString().startsWith("content://com.torvedor.fileprovider/"))
    }
}

/** A main-frame GET request for [url], as the WebView hands it to its client. */
private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
