package com.fenmeren.xboxStream.utils.network

import android.content.Context
import android.net.ConnectivityManager

object NetworkStatus {
    /** The ConnectivityManager.TYPE_* of the active network, or -1 when offline. */
    @Suppress("DEPRECATION")
    fun getConnectionType(context: Context): Int {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.type ?: -1
    }
}
