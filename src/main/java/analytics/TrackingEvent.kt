/*
 * Models analytics events as a name plus one key/value property: a deep link carries its URL under
 * "url", and a navigation carries the destination screen's enum name.
 */
package analytics

enum class Screen {
    Splash, Loading, MainWeb, Visitor
}

sealed class EventProperty(val key: String, val value: String) {
    data class Url(val url: String) : EventProperty("url", url)
    data class Destination(val screen: Screen) : EventProperty("destination", screen.name)
}

sealed class TrackingEvent(val name: String, val property: EventProperty) {
    data class DeepLink(val url: EventProperty.Url) : TrackingEvent("deep_link", url)
    data class Navigation(val destination: EventProperty.Destination) : TrackingEvent("navigation", destination)
}
