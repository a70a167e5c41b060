/*
 * Turns a help-item choice into a URL event. helpItems exposes the item strings, and
 * onItemSelected maps an index through helpConfig.urls() to a key, which urlProvider resolves. The
 * resulting UrlEvent goes out on events.
 */
package com.torvedor.app.core.help

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import logging.Logger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import event.UrlEvent
import config.HelpConfig
import urls.UrlProvider

class HelpViewModel(
    private val logger: Logger,
    private val helpConfig: HelpConfig,
    private val urlProvider: UrlProvider
) : ViewModel() {

    /**
     * This flow has no replay or buffer, so emit waits for active collectors, and an event sent
     * while none are collecting is lost.
     */
    private val mutableEvents = MutableSharedFlow<UrlEvent>()
    val events: SharedFlow<UrlEvent> = mutableEvents.asSharedFlow()

    val helpItems: Array<String> = helpConfig.items()

    fun onItemSelected(index: Int) {
        // The index goes straight into urls(), so an index outside its bounds throws before
        // anything is logged or emitted.
        val key = helpConfig.urls()[index]
        logger.log("User selected $index which is $key")
        val url = urlProvider.url(key)
        viewModelScope.launch {
            mutableEvents.emit(UrlEvent(url))
        }
    }
}
