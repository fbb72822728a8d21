package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.connection.UdpSocket
import com.fenmeren.xboxStream.search.ConnectionException
import org.json.JSONObject

interface XboxConnectionCallback2 {
    /**
     * Read on each heartbeat; if any of these is null, the datagram is ignored.
     */
    val xboxInterface:ResponseInterpreter?
    val channel: UdpSocket?
    val currentXbox: Session?

    fun onConnectionReady()

    /**
     * Error while pinging xbox connection.
     */
    fun onConnectionError()

    fun onError2(exception: ConnectionException)

    /**
     * Returning null skips interpretation of that message.
     */
    fun createInterpreter(ojs: JSONObject): XboxJsonResponseInterpreter?
}
