/*
 * Callbacks that ConnectionWatcher invokes on ConnectionMaintainer when the adapter's connection
 * state changes.
 */
package com.fenmeren.xboxStream.connectionmaintainer

interface ConnectionEvents{
    fun onDisconnected()

    fun onConnected()
}
