/*
 * Turns each showing of the screen into one UI signal: the first showing emits a close event, and
 * every later one emits a destination based on the login state. Both go out on SharedFlows without
 * replay, from viewModelScope, so a signal sent while nobody is collecting is lost.
 */
package com.torvedor.app.visitors.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import auth.AuthStateUseCase
import navigation.Destination
import logging.Logger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class PostVisitorExperienceViewModel(
    private val authStateUseCase: AuthStateUseCase,
    private val logger: Logger,
) : ViewModel() {

    /**
     * Set to false after the first onScreenShown and never reset, so each instance emits at most
     * one close event.
     */
    private var isFirst = true

    private val _closeEvents = MutableSharedFlow<Unit>()
    val closeEvents: SharedFlow<Unit> = _closeEvents.asSharedFlow()

    private val _destinations = MutableSharedFlow<Destination>()
    val destinations: SharedFlow<Destination> = _destinations.asSharedFlow()

    // The first call only emits a close event; later calls emit the next destination.
    fun onScreenShown() {
        if (isFirst) {
            emitClose()
            isFirst = false
        } else {
            emitDestination()
        }
    }

    fun onError(throwable: Throwable) {
        logger.logError(throwable)
    }

    private fun emitDestination() {
        // The login state is read when the method is called, before the launch: logged in gives
        // Quit, otherwise VisitorExperience.
        val destination = when {
            authStateUseCase.isLoggedIn() -> Destination.Quit
            else -> Destination.VisitorExperience
        }

        viewModelScope.launch {
            _destinations.emit(destination)
        }
    }

    private fun emitClose() {
        viewModelScope.launch {
            _closeEvents.emit(Unit)
        }
    }
}
