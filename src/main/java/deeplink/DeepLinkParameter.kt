package deeplink

/**
 * Keys of an AppsFlyer deep link's click event.
 */
enum class DeepLinkParameter(val key: String) {
    OriginalLink("original_link"),
    SourceLink("link"),
    /**
     * DeepLinkDataMapper reads this key to find the link's target.
     */
    DeepLinkValue("deep_link_value")
}
