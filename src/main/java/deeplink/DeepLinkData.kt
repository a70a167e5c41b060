package deeplink

/**
 * A deep link's target: an absolute URL, or null when the link names none.
 */
data class DeepLinkData(val url: String?)
