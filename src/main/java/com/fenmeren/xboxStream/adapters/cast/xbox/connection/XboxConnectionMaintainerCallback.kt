/*
 * Supplies the connection maintainer with its session, socket and heartbeat parser, each nullable
 * so that work is skipped when absent, and receives its events.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.connection.UdpSocket
import com.fenmeren.xboxStream.search.ConnectionException
import org.json.JSONObject

interface XboxConnectionMaintainerCallback {
    val responseInterpreter:ResponseInterpreter?
    val channel: UdpSocket?
    val currentXbox: Session?

    fun onConnectionReady()

    /**
     * Error while pinging xbox connection.
     */
    fun onConnectionError()

    fun onListenError(exception: ConnectionException)

    /**
     * A null return makes the maintainer skip JSON handling for that message.
     */
    fun createInterpreter(ojs: JSONObject): XboxJsonResponseInterpreter?
}
