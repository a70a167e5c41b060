/*
 * Returns the last numParts labels of a URL's host joined with dots. For example, "a.b.c.com" with
 * 2 gives "c.com".
 */
package com.torvedor.torvedor

import android.net.Uri

object HostnameUtils {
	@JvmStatic
	fun lastHostnameParts(url: String, numParts: Int): String {
		val uri = Uri.parse(url)
		// A URL without a host gives an empty list and so an empty result, and minOf returns the
		// whole host when numParts exceeds its label count.
		val parts = uri.host?.split(Regex("\\.")) ?.reversed() ?: listOf()
		return parts.subList(0, minOf(numParts, parts.size)).reversed().joinToString(".")
	}
}
