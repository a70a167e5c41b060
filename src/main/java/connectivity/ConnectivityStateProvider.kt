/*
 * Answers whether the active network is connected. Having no active network counts as offline.
 */
package connectivity

import android.net.ConnectivityManager

class ConnectivityStateProvider(private val connectivityManager: ConnectivityManager) {
    fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
