// Stand-in for Datadog's logs module (dd-sdk-android-logs), whose 2.x line is not served here: only the members
// the app calls. Enabling it does nothing; no logs are sent to Datadog's intake.
package com.datadog.android.log

object Logs {
    @JvmStatic
    fun enable(@Suppress("UNUSED_PARAMETER") logsConfiguration: LogsConfiguration) {
    }
}
