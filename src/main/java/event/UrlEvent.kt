/*
 * Holds one URL string, which url() returns unchanged.
 */
package event

class UrlEvent(private val url: String) {
    fun url() = url
}
