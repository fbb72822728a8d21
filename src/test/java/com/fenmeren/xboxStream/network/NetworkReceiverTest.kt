/*
 * Checks that NetworkReceiver tells three connection states apart. The shadow ConnectivityManager
 * is given validated capabilities, then empty ones, then no active network, and onReceive is
 * called directly after each change, skipping broadcast delivery. A recording observer turns each
 * callback into a word, so the list's order is the order of the states. The observer is removed at
 * the end because receiver is shared across the whole process.
 */
package com.fenmeren.xboxStream.network

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkReceiverTest {
    @Test
    fun tellsOfflineOnlineAndLimitedApart() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val seen = ArrayList<String>()
        val observer = object : NetworkObserver {
            override fun onOnline() { seen.add("online") }
            override fun onOffline() { seen.add("offline") }
            override fun onLimited() { seen.add("limited") }
        }
        NetworkReceiver.receiver.addObserver(observer)
        val broadcast = Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        // The same network is kept so its capabilities can be swapped in place.
        val network = manager.activeNetwork

        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(network, validated)
        NetworkReceiver.receiver.onReceive(context, broadcast)

        // Empty capabilities mean connected but not validated, which must be reported as limited.
        shadowOf(manager).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        NetworkReceiver.receiver.onReceive(context, broadcast)

        // With no active network info, the receiver must report offline.
        shadowOf(manager).setActiveNetworkInfo(null)
        NetworkReceiver.receiver.onReceive(context, broadcast)

        NetworkReceiver.receiver.removeObserver(observer)
        assertEquals(listOf("online", "limited", "offline"), seen)
    }
}
