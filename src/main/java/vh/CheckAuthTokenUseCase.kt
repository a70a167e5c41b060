package vh

import auth.AuthStateUseCase
import logging.AppLogger
import session.LoggedOutStateObserver

/**
 * Re-reads the session cookie; when it went away since the last check, a logged-out event is sent.
 */
class CheckAuthTokenUseCase(
    private val authStateUseCase: AuthStateUseCase,
    private val loggedOutStateObserver: LoggedOutStateObserver
) {
    /**
     * Captured at construction, so a logout before the first call is still noticed.
     */
    private var wasLoggedIn = authStateUseCase.isLoggedIn()

    operator fun invoke() {
        val loggedIn = authStateUseCase.isLoggedIn()
        // Only a change from logged in to logged out emits. Staying logged out sends nothing more.
        if (wasLoggedIn && !loggedIn) {
            AppLogger.log("Session cookie gone: logged out")
            loggedOutStateObserver.onLoggedOut()
        }
        wasLoggedIn = loggedIn
    }
}
