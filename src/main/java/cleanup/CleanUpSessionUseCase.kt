package cleanup

import android.webkit.CookieManager
import android.webkit.WebStorage

/**
 * Ends the web session: removes all cookies and the pages' stored data.
 */
class CleanUpSessionUseCase(
    private val cookieManager: CookieManager,
    private val webStorage: WebStorage
) {
    operator fun invoke() {
        // Null means no completion callback. The flush below then writes the emptied store.
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
        webStorage.deleteAllData()
    }
}
