/*
 * Categories attached to logged events; Navigation is the only one.
 */
package events

enum class EventCategory {
    Navigation
}
