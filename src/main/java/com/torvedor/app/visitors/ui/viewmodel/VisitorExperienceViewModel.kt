/*
 * Holds the carousel's page state and turns button actions into one-shot navigation events. items
 * starts from the carousel's items and currentIndex starts at 0. selectPage is the only method
 * that changes the index and isFirstPage, so goBack also passes through its bounds check. The URL
 * actions get a path from PathResources, turn it into a URL with UrlProvider and send it on a
 * SharedFlow without replay.
 */
package com.torvedor.app.visitors.ui.viewmodel

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import carousel.VisitorExperienceCarousel
import logging.Logger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import urls.PathResources
import urls.UrlProvider

internal class VisitorExperienceViewModel(
    visitorExperienceCarousel: VisitorExperienceCarousel,
    private val urlProvider: UrlProvider,
    private val pathResources: PathResources,
    private val logger: Logger,
) : ViewModel() {

    private val _items = MutableStateFlow(visitorExperienceCarousel.items)
    val items = _items.asStateFlow()

    private val _currentIndex = MutableStateFlow(0)
    val currentIndex = _currentIndex.asStateFlow()

    private val _events = MutableSharedFlow<NavigationEvent>()
    val events = _events.asSharedFlow()

    /**
     * Computed once from the starting index of 0, so it starts true; after that, only selectPage
     * keeps it in step with currentIndex.
     */
    private val _isFirstPage = MutableStateFlow(currentIndex.value == 0)
    val isFirstPage = _isFirstPage.asStateFlow()

    fun onError(throwable: Throwable) {
        logger.logError(throwable)
    }

    // Indices outside the pages' range are ignored.
    fun selectPage(index: Int) {
        if (index in items.value.indices) {
            viewModelScope.launch {
                // Both are set in one coroutine, isFirstPage first.
                _isFirstPage.emit(index == 0)
                _currentIndex.emit(index)
            }
        }
    }

    fun openPrimary() = emit(
        NavigationEvent.OpenUrl(
            Uri.parse(urlProvider.getUrl(pathResources.getPrimaryPath()))
        )
    )

    fun openHelp() = emit(
        NavigationEvent.OpenHelperDialog(
            Uri.parse("exampleapp://helperdialog")
        )
    )

    /**
     * On page 0 this asks for index -1, which selectPage ignores, so goBack does nothing on the
     * first page.
     */
    fun goBack() = selectPage(currentIndex.value - 1)

    fun openSecondary() = emit(
        NavigationEvent.OpenUrl(
            Uri.parse(urlProvider.getUrl(pathResources.getSecondaryPath()))
        )
    )

    private fun emit(event: NavigationEvent) {
        viewModelScope.launch {
            _events.emit(event)
        }
    }

    sealed class NavigationEvent {
        data class OpenUrl(val uri: Uri) : NavigationEvent()
        data class OpenHelperDialog(val uri: Uri) : NavigationEvent()
    }
}
