package splash

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import session.LoggedOutStateObserver
import vh.CheckAuthTokenUseCase

class SplashViewModel(
    private val checkAuthTokenUseCase: CheckAuthTokenUseCase,
    private val loggedOutStateObserver: LoggedOutStateObserver
) : ViewModel() {

    /**
     * Because this is a StateFlow, a collector that arrives after refresh still sees true.
     */
    private val ready = MutableStateFlow(false)

    /**
     * Emits true once the first [refresh] has run, then completes.
     */
    fun navigationReady(): Flow<Boolean> = ready.filter { it }.take(1)

    fun relaunchEvents(): Flow<Unit> = loggedOutStateObserver.loggedOutEvents()

    /**
     * Re-checks the session (a lost session sends a relaunch event) and marks navigation ready.
     */
    fun refresh() {
        // A lost session emits its logout event before navigation is marked ready.
        checkAuthTokenUseCase()
        // Setting true again has no effect, so navigationReady emits once.
        ready.value = true
    }
}
