// Stand-in for Datadog's logs module (dd-sdk-android-logs), whose 2.x line is not served here: only the members
// the app calls. Enabling it records the configuration; no logs are sent to Datadog's intake.
package com.datadog.android.log

object Logs {
    @Volatile
    var configuration: LogsConfiguration? = null
        private set

    @JvmStatic
    fun enable(logsConfiguration: LogsConfiguration) {
        configuration = logsConfiguration
    }
}
