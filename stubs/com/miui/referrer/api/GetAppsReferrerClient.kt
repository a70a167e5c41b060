// Stand-in for Xiaomi's GetApps install-referrer client (see GetAppsReferrerStateListener.kt).
package com.miui.referrer.api

import android.content.Context

class GetAppsReferrerClient private constructor() {

    /**
     * Answers with a fixed code; the real client connects to a service.
     */
    fun startConnection(listener: GetAppsReferrerStateListener) {
        listener.onGetAppsReferrerSetupFinished(FEATURE_NOT_SUPPORTED)
    }

    fun isReady(): Boolean = false

    fun getInstallReferrer(): GetAppsReferrerDetails = throw IllegalStateException("GetApps referrer service not connected")

    fun endConnection() = Unit

    class Builder {
        fun build(): GetAppsReferrerClient = GetAppsReferrerClient()
    }

    companion object {
        private const val FEATURE_NOT_SUPPORTED = 2

        fun newBuilder(context: Context): Builder = Builder()
    }
}
