/*
 * Gates entry to MainWebActivity: each start checks Google Play services, then network
 * connectivity, and only when both pass does it start the web activity and finish. If services are
 * missing, it asks the library to make them available and resumes the network check on success. If
 * the device is offline, it shows an error through the layout's LogoErrorView and registers a
 * connectivity receiver whose callback launches the web activity. The hasLaunchedWebExperience
 * flag stops these paths from launching twice.
 */
package com.torvedor.torvedor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import timber.log.Timber

class LaunchActivity : AppCompatActivity(), NetworkConnectivityBroadcastReceiver.ConnectivityListener {

    /**
     * Created on the first offline check and kept for the activity's life, so later onStart calls
     * never register a second receiver.
     */
    private var networkConnectivityBroadcastReceiver: BroadcastReceiver? = null
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Set the first time the web activity is started, so the success listener, the receiver
     * callback and onStart cannot each launch it.
     */
    private var hasLaunchedWebExperience: Boolean = false
    lateinit var errorPresenter: ErrorPresenter
    lateinit var googleApiAvailability: GoogleApiAvailability

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_logo_error)
        errorPresenter = findViewById<LogoErrorView>(R.id.logoErrorView)
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        googleApiAvailability = GoogleApiAvailability.getInstance()
    }

    override fun onStart() {
        super.onStart()
        // On a false result the network check is not run here; it waits for the success listener
        // of the resolution task.
        if (!checkGooglePlayServicesAvailability()) return
        updateNetworkStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only unregisters when a receiver exists; null means every network check found the device
        // online.
        networkConnectivityBroadcastReceiver?.let { unregisterReceiver(it) }
    }

    private fun checkGooglePlayServicesAvailability(): Boolean {
        val errorInt: Int = googleApiAvailability.isGooglePlayServicesAvailable(this)

        // Any other result code falls through to the library's resolution flow.
        if (errorInt == ConnectionResult.SUCCESS) return true

        // The task listeners are scoped to this activity, so they are dropped when it stops.
        googleApiAvailability.makeGooglePlayServicesAvailable(this).apply {
            addOnSuccessListener(this@LaunchActivity, object: OnSuccessListener<Void> {
                override fun onSuccess(v: Void?) {
                    updateNetworkStatus()
                }
            })
            addOnFailureListener(this@LaunchActivity, object: OnFailureListener {
                override fun onFailure(e: Exception) {
                    Timber.e(e, "Failed to update Google Play Services")
                    errorPresenter.presentError(getString(R.string.error_generic_title),
                            getString(R.string.error_google_play_services_update))
                }
            })
        }
        return false
    }

    private fun updateNetworkStatus() {
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // A null active network is treated the same as one that is not connected.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
            errorPresenter.presentError(
                    getString(R.string.no_network_error_title),
                    getString(R.string.no_internet_connection)
            )
            if (networkConnectivityBroadcastReceiver == null){
                networkConnectivityBroadcastReceiver = NetworkConnectivityBroadcastReceiver(this)
                registerReceiver(networkConnectivityBroadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
        } else {
            showWebActivityAndFinish()
        }
    }

    private fun showWebActivityAndFinish() {
        if (hasLaunchedWebExperience) return
        hasLaunchedWebExperience = true
        startActivity(Intent(this, MainWebActivity::class.java))
        finish()
    }

    override fun onConnectivityEstablished() {
        showWebActivityAndFinish()
    }
}
