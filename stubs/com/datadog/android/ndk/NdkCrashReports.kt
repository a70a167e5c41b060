// Stand-in for Datadog's NDK crash reports module (dd-sdk-android-ndk), whose 2.x line is not served here and whose
// native crash handler needs a device: enabling it only records that it was asked for.
package com.datadog.android.ndk

object NdkCrashReports {
    @Volatile
    var enabled: Boolean = false
        private set

    @JvmStatic
    fun enable() {
        enabled = true
    }
}
