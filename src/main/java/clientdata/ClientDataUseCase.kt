package clientdata

import android.webkit.CookieManager

/**
 * Writes the cookies the web pages set to storage, so the session read next is the saved one.
 */
class ClientDataUseCase(private val cookieManager: CookieManager) {
    /**
     * Nothing here suspends. The flush runs on the caller's thread.
     */
    suspend fun load() {
        cookieManager.flush()
    }
}
