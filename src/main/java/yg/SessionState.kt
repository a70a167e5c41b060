package yg

import androidx.annotation.StringRes

/**
 * The outcome of a sign-in the page asked for.
 */
sealed class SessionState {
    class FacebookSignedIn(val accessToken: String) : SessionState()
    /**
     * The auth code may be null, and the page receives it as is.
     */
    class GoogleSignedIn(val serverAuthCode: String?) : SessionState()
    class Error(@StringRes val title: Int, @StringRes val message: Int) : SessionState()
    /**
     * A single instance, because a cancel carries no data.
     */
    object Cancelled : SessionState()
}
