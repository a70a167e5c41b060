package auth

import android.webkit.CookieManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The one source of "signed in": the web session cookie on the web home URL.
 */
class AuthStateUseCase(
    private val cookieManager: CookieManager,
    private val webHomeUrl: String,
    private val sessionCookieName: String
) {
    /**
     * Reads the cookie once per collection, emits that state and completes.
     */
    fun authState(): Flow<AuthState> = flow {
        emit(if (isLoggedIn()) AuthState.LoggedIn else AuthState.LoggedOut)
    }

    /**
     * With the name "sid", the cookie string "a=1; sid=xyz" is signed in, while "sid=" or no
     * cookie at all is not.
     */
    fun isLoggedIn(): Boolean = cookieManager.getCookie(webHomeUrl).orEmpty().split(';')
        .any { it.substringBefore('=').trim() == sessionCookieName && it.substringAfter('=', "").isNotBlank() }
}
