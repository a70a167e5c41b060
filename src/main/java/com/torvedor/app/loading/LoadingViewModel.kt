/*
 * Drives a loading screen. It reports connectivity as LoadingState values and, once connected,
 * loads client data and reports login status as an AuthEvent. Every value from
 * connectivityStateObserver triggers checkConnectivity, which emits Loading and then either
 * NoNetworkConnection or the auth check. Both flows are non-replaying shared flows, so collectors
 * see only values emitted after they subscribe.
 */
package com.torvedor.app.loading

import auth.AuthState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import auth.AuthStateUseCase
import clientdata.ClientDataUseCase
import logging.Logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import connectivity.ConnectivityStateObserver
import connectivity.ConnectivityStateProvider

class LoadingViewModel(
    private val authStateUseCase: AuthStateUseCase,
    private val clientDataUseCase: ClientDataUseCase,
    private val connectivityStateProvider: ConnectivityStateProvider,
    private val connectivityStateObserver: ConnectivityStateObserver,
    private val logger: Logger
) : ViewModel() {
    init {
        viewModelScope.launch {
            connectivityStateObserver.connectivityState().collect {
                checkConnectivity()
            }
        }
    }

    private val mutableLoadingStates = MutableSharedFlow<LoadingState>()
    val loadingStates: SharedFlow<LoadingState> = mutableLoadingStates.asSharedFlow()

    private val mutableAuthEvents = MutableSharedFlow<AuthEvent>()
    val authEvents: Flow<AuthEvent> = mutableAuthEvents.asSharedFlow()

    /**
     * Each call launches its own coroutine and returns its Job, so quick connectivity changes can
     * overlap several checks. When connected with checkAuth false, only Loading is emitted.
     */
    fun checkConnectivity(checkAuth: Boolean = true) = viewModelScope.launch {
        mutableLoadingStates.emit(LoadingState.Loading)
        if (connectivityStateProvider.isConnected()) {
            if (checkAuth) {
                startAuthObservation()
            }
        } else {
            mutableLoadingStates.emit(LoadingState.NoNetworkConnection)
        }
    }

    enum class LoadingState {
        Loading, NoNetworkConnection
    }

    private suspend fun startAuthObservation() {
        // The auth state is read only after load() returns. If load throws, this call emits no
        // auth event.
        clientDataUseCase.load()
        // Only the first auth state is taken, so later login changes produce no further events.
        emitAuthState(authStateUseCase.authState().first())
    }

    private suspend fun emitAuthState(authState: AuthState) {
        // Only LoggedIn and LoggedOut produce an event. Any other state emits nothing, so the last
        // LoadingState stays Loading.
        when (authState) {
            AuthState.LoggedIn -> mutableAuthEvents.emit(AuthEvent.IsLoggedIn)
            AuthState.LoggedOut -> mutableAuthEvents.emit(AuthEvent.IsLoggedOut)
            else -> Unit
        }
    }

    fun logError(throwable: Throwable) {
        logger.log(throwable)
    }

    enum class AuthEvent {
        IsLoggedIn, IsLoggedOut
    }
}
