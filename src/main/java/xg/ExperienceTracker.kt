/*
 * Every public method goes through send. Screens and events become CUSTOM actions, while clicks
 * become TAP actions named after the element and tagged with the screen.
 */
package xg

import analytics.Screen
import analytics.TrackingEvent
import com.datadog.android.rum.GlobalRumMonitor
import com.datadog.android.rum.RumActionType
import logging.AppLogger
import wg.TrackedElement

/**
 * Records what the user sees and does as Datadog RUM actions, and logs each one.
 */
class ExperienceTracker {

    /**
     * The event's single property becomes the action's only attribute.
     */
    fun track(event: TrackingEvent) =
        send(RumActionType.CUSTOM, event.name, mapOf(event.property.key to event.property.value))

    fun trackScreen(screen: Screen) = send(RumActionType.CUSTOM, "screen_view", mapOf("screen" to screen.name))

    fun trackClick(element: TrackedElement, screen: Screen) =
        send(RumActionType.TAP, element.name, mapOf("screen" to screen.name))

    /**
     * The debug log is written first, so it appears even if the RUM call fails.
     */
    private fun send(type: RumActionType, name: String, attributes: Map<String, Any?>) {
        AppLogger.debug("Track $name $attributes")
        GlobalRumMonitor.get().addAction(type, name, attributes)
    }
}
