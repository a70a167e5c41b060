package dh

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import yg.FacebookAuthorization
import yg.SessionManager
import yg.SessionState

/**
 * Runs the sign-ins the page asks for. Each outcome is kept until a collector takes it, so one
 * that arrives while the screen is stopped or being recreated is still delivered, once.
 */
class MainWebViewModel : ViewModel() {

    /**
     * A BUFFERED channel holds outcomes while nothing collects. receiveAsFlow gives each one to a
     * single collector, so two collectors would split them.
     */
    private val sessionStates = Channel<SessionState>(Channel.BUFFERED)

    fun sessionState(): Flow<SessionState> = sessionStates.receiveAsFlow()

    suspend fun authenticateGoogle(sessionManager: SessionManager, serverClientID: String, scopes: List<String>) {
        // send suspends only while the buffer is full.
        sessionStates.send(sessionManager.signInWithGoogle(serverClientID, scopes))
    }

    suspend fun authenticateFacebook(facebookAuthorization: FacebookAuthorization, permissions: List<String>) {
        sessionStates.send(facebookAuthorization.logIn(permissions))
    }

    /**
     * True when the result belonged to the Facebook login and was consumed.
     */
    fun handleActivityResult(
        facebookAuthorization: FacebookAuthorization,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean = facebookAuthorization.onActivityResult(requestCode, resultCode, data)
}

/**
 * This factory ignores modelClass. Use it only where a MainWebViewModel is requested, or the
 * caller's cast fails.
 */
class MainWebViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MainWebViewModel() as T
}
