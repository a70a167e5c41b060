package com.torvedor.torvedor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Tells the listener when a connectivity change leaves the device connected. The sticky broadcast
 * delivered on registration is ignored, so only a real change counts.
 */
class NetworkConnectivityBroadcastReceiver(private val listener: ConnectivityListener) : BroadcastReceiver() {

    interface ConnectivityListener {
        fun onConnectivityEstablished()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Registering for CONNECTIVITY_ACTION delivers the current state at once. Skipping it
        // means that state isn't mistaken for a change.
        if (isInitialStickyBroadcast) return
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A disconnect or a missing active network sends nothing, so the listener hears only about
        // reconnects.
        if (connectivityManager.activeNetworkInfo?.isConnected == true) {
            listener.onConnectivityEstablished()
        }
    }
}
