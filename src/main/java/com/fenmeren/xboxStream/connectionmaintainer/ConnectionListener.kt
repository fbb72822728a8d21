/*
 * Adapter status interface implemented by ConnectionWatcher, which handles onStatusChanged(false)
 * the same way as onDisconnected.
 */
package com.fenmeren.xboxStream.connectionmaintainer

interface ConnectionListener {
    fun onDisconnected()

    fun onStatusChanged(status: Boolean)
}
