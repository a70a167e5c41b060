/*
 * Each method writes to Timber at a fixed level: debug, error or info for messages, warn or error
 * for throwables.
 */
package logging

import events.EventCategory
import timber.log.Timber

/**
 * The app's one logger, backed by Timber.
 */
object AppLogger {
    fun debug(message: String) = Timber.d(message)

    fun error(message: String) = Timber.e(message)

    fun log(message: String) = Timber.i(message)

    /**
     * A throwable passed here is logged at warn level; logError logs at error level.
     */
    fun log(throwable: Throwable) = Timber.w(throwable)

    fun logError(throwable: Throwable) = Timber.e(throwable)

    /**
     * The attributes map is printed with its toString.
     */
    fun logEvent(name: String, attributes: Map<String, Any>, category: EventCategory) =
        Timber.i("Event %s [%s] %s", name, category, attributes)
}

/**
 * Both aliases name the same AppLogger object.
 */
typealias Logger = AppLogger

typealias DebugLog = AppLogger
