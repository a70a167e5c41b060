// Stand-in for Xiaomi's GetApps install-referrer client, which AppsFlyer links against and no registry serves:
// only the members AppsFlyer calls. There is no Xiaomi app store here, so every connection answers "not supported".
package com.miui.referrer.api

interface GetAppsReferrerStateListener {
    fun onGetAppsReferrerSetupFinished(responseCode: Int)
    fun onGetAppsServiceDisconnected()
}
