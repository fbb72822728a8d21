package com.fenmeren.xboxStream.control

import android.content.Context
import com.fenmeren.xboxStream.search.ConnectionException
import kotlinx.coroutines.CoroutineScope

/**
 * The address may be null, for example before any connection is known.
 */
interface DeviceConnection {
    val context: Context?
    val scope: CoroutineScope
    val name: String
    fun showSearchResult(exception: ConnectionException?)
    fun connect(address: String)
    fun disconnect()
    fun getAddress(): String?
    val isConnected: Boolean
}
