/*
 * Declares what a connection exposes: its context, coroutine scope and name, its address and
 * connected state, and hooks for failure, status text, connecting and disconnecting.
 */
package com.fenmeren.xboxStream.control

import android.content.Context
import com.fenmeren.xboxStream.search.ConnectionException
import kotlinx.coroutines.CoroutineScope

interface DeviceConnection {
    val context: Context?
    val scope: CoroutineScope
    val name: String
    fun onConnectionFailed(exception: ConnectionException?)
    fun updateConnectionStatus(msg: String)
    fun notifyDisconnected() {}
    fun reportOnConnected()
    fun getAddress(): String?
    val isConnected: Boolean
}
