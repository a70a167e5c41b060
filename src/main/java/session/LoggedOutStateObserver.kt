package session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Tells its collectors when the session ended. Events are not replayed to later collectors.
 */
class LoggedOutStateObserver {

    /**
     * The single extra slot lets tryEmit succeed without suspending. With no collector, the event
     * is lost.
     */
    private val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun loggedOutEvents(): Flow<Unit> = events.asSharedFlow()

    fun onLoggedOut() {
        // While the slot is full, further events are dropped.
        events.tryEmit(Unit)
    }
}
