// Stand-in for Datadog's NDK crash reports module (dd-sdk-android-ndk), whose 2.x line is not served here and whose
// native crash handler needs a device: enabling it does nothing.
package com.datadog.android.ndk

object NdkCrashReports {
    @JvmStatic
    fun enable() {
    }
}
