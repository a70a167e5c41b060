/*
 * Wraps the connectivity broadcast receiver in a cold flow. Each collector registers its own
 * receiver, and that receiver is unregistered when the collection ends.
 */
package connectivity

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.torvedor.torvedor.NetworkConnectivityBroadcastReceiver
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class ConnectivityStateObserver(private val context: Context) {
    /**
     * Emits each time connectivity comes back; a receiver is registered only while collected.
     */
    fun connectivityState(): Flow<Unit> = callbackFlow {
        val receiver = NetworkConnectivityBroadcastReceiver(object : NetworkConnectivityBroadcastReceiver.ConnectivityListener {
            override fun onConnectivityEstablished() {
                // The send result is ignored. If the collector falls behind and the flow's buffer
                // is full, this signal is dropped instead of blocking the receiver.
                trySend(Unit)
            }
        })
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // awaitClose keeps the flow open until cancellation, and unregistering there pairs with
        // the registration above.
        awaitClose { context.unregisterReceiver(receiver) }
    }
}
