package webcallbacks

/**
 * The web screen's page events: history changes and finished loads.
 */
interface WebPageStateListener {
    fun onHistoryChanged()

    /**
     * [isInitialUrl] is true when the page is the one the screen was opened with.
     */
    fun onPageLoaded(pageLoadError: Boolean, isInitialUrl: Boolean)
}
