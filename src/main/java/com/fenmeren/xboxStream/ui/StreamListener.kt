/*
 * Callbacks for a stream's life: start, text messages, the connected adapter's name, stop, and
 * failure, whose cause may be null.
 */
package com.fenmeren.xboxStream.ui

import com.fenmeren.xboxStream.search.ConnectionException

interface StreamListener : ContextHolder {
    fun onMessage(message: String)
    fun onStart()
    fun onConnectionStopped()
    fun onConnectionFailed(failure: ConnectionException?)
    fun onConnected(adapterName: String)
}
