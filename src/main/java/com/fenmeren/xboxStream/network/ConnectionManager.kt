/*
 * Turns the ConnectivityManager view of the active network into a small integer code.
 */
package com.fenmeren.xboxStream.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object ConnectionManager {
    /**
     * 0 offline, 1 online, 2 limited (a network without validated internet access).
     */
    fun getConnectionState(context: Context): Int {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Having no active network, or no capabilities for it, both count as offline (0).
        val network = manager.activeNetwork ?: return 0
        val capabilities = manager.getNetworkCapabilities(network) ?: return 0
        return if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 1 else 2
    }
}
