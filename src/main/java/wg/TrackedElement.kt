/*
 * Clickable elements that trackClick reports under their enum name.
 */
package wg

enum class TrackedElement {
    Help, GetStarted, SignIn
}
