package cookies

import android.webkit.CookieManager

/**
 * Lets the web views keep cookies, which hold the web session.
 */
class CookieManagerUseCase(private val cookieManager: CookieManager) {
    operator fun invoke() {
        // Only cookies set after this call are kept, so it must run before pages start their
        // session.
        cookieManager.setAcceptCookie(true)
    }
}
