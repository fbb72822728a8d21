/*
 * Receives socket events; onDisconnected defaults to an empty body, so implementers may leave it
 * out.
 */
package com.fenmeren.xboxStream.connection

import java.net.SocketException

interface Listener {
    fun onConnected()
    fun onDisconnected(e: Exception?) {}
    fun onSocketError(e: SocketException)
    suspend fun onData(data: ByteArray)
}
