/*
 * Tests LaunchActivity, which checks the network and Play Services and then either starts
 * MainWebActivity and finishes or shows an error view. launch creates the activity, optionally
 * drops the active network, swaps in a fake GoogleApiAvailability, and only then starts it and
 * idles the looper, so both fakes are in place when start runs. connected keeps the default
 * network info so a test can bring the network back later.
 */
package com.torvedor.torvedor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The launch gate. Play Services' answer and the network state stand in for the device. */
@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    /**
     * Returns a fixed status. The update task is used only when the activity asks for an update,
     * and it throws there if none was given.
     */
    private class PlayServices(val status: Int, val update: Task<Void>? = null) : GoogleApiAvailability() {
        override fun isGooglePlayServicesAvailable(context: Context) = status
        override fun makeGooglePlayServicesAvailable(activity: Activity) = update!!
    }

    private var connected: NetworkInfo? = null

    private fun launch(online: Boolean, playServices: PlayServices = PlayServices(ConnectionResult.SUCCESS)): ActivityController<LaunchActivity> {
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).create()
        val connectivity = controller.get().getSystemService(ConnectivityManager::class.java)
        // Saved before it is cleared, so a later test step can restore this exact network.
        connected = connectivity.activeNetworkInfo
        if (!online) shadowOf(connectivity).setActiveNetworkInfo(null)
        controller.get().googleApiAvailability = playServices
        controller.start()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun LaunchActivity.shows(title: Int, message: Int) {
        assertEquals(getString(title), findViewById<TextView>(R.id.errorTitleTextView).text.toString())
        assertEquals(getString(message), findViewById<TextView>(R.id.errorMessageTextView).text.toString())
    }

    private fun LaunchActivity.startedWebOnce() {
        // The first started intent must be MainWebActivity and the next one null, which proves
        // exactly one start.
        assertEquals(MainWebActivity::class.java.name, shadowOf(this).nextStartedActivity.component?.className)
        assertNull(shadowOf(this).nextStartedActivity)
        assertTrue(isFinishing)
    }

    @Test
    fun noNetworkShowsNoNetworkError() {
        launch(online = false).get().shows(R.string.no_network_error_title, R.string.no_internet_connection)
    }

    @Test
    fun onlineOpensWebAndFinishes() {
        launch(online = true).get().startedWebOnce()
    }

    @Test
    fun connectivityBackOpensWebOnceFromOneReceiver() {
        // After a stop and a second start, exactly one connectivity receiver is registered.
        val activity = launch(online = false).stop().start().get()
        assertEquals(1, shadowOf(activity.application).registeredReceivers.count { it.broadcastReceiver is NetworkConnectivityBroadcastReceiver })
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(connected)
        // Two broadcasts still lead to a single web start, as startedWebOnce then checks.
        repeat(2) { activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) }
        shadowOf(Looper.getMainLooper()).idle()
        activity.startedWebOnce()
    }

    @Test
    fun playServicesUpdateFailureShowsError() {
        // An update-required status makes the activity request an update; the failed task ends on
        // the generic title with the update message.
        launch(true, PlayServices(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, Tasks.forException(Exception("no update")))).get()
            .shows(R.string.error_generic_title, R.string.error_google_play_services_update)
    }
}
