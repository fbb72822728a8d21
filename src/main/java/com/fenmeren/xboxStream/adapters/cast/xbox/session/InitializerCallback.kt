/*
 * Supplies an initializer with a UDP socket, the current session and a coroutine scope, and
 * receives notice of readiness or connection errors.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.connection.UdpSocket
import com.fenmeren.xboxStream.search.ConnectionException
import kotlinx.coroutines.CoroutineScope

interface InitializerCallback {
    val channel: UdpSocket?
    val currentXbox: Session?
    fun onReady()
    fun onError(error: ConnectionException)
    val scope: CoroutineScope
}
