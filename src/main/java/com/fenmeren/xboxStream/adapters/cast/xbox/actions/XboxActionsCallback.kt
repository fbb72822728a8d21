/*
 * Lets XboxActionsHandler read the session, message builder, socket and stop flag, wait for a wake
 * reply, and report status text.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.actions

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.connection.UdpSocket

interface XboxActionsCallback {
    val currentXbox: Session?
    val nanoChannel: NanoChannelMessages?
    val channel: UdpSocket?
    val isStopped: Boolean
    suspend fun awaitTurnOn(retryDelayMillis: Int): ByteArray?
    fun showStatus(status: String)
}
