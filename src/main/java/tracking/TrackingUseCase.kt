package tracking

import android.app.Activity
import com.datadog.android.rum.GlobalRumMonitor
import logging.AppLogger

/**
 * Tracks the app's activities as RUM views between resume and pause; nothing is tracked before
 * [start].
 */
class TrackingUseCase {

    /**
     * Nothing resets this flag; once started, tracking stays on.
     */
    private var started = false

    fun start() {
        started = true
        AppLogger.debug("Tracking started")
    }

    fun trackResume(activity: Activity) {
        // The activity instance is the view key, and its class name labels the view.
        if (started) GlobalRumMonitor.get().startView(activity, activity.javaClass.simpleName)
    }

    fun trackPause(activity: Activity) {
        // The view is stopped under the same activity key used in trackResume.
        if (started) GlobalRumMonitor.get().stopView(activity)
    }
}
