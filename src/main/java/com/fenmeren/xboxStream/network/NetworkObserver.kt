/*
 * Callbacks NetworkReceiver calls for offline, online and limited connectivity states.
 */
package com.fenmeren.xboxStream.network

interface NetworkObserver {
    fun onOnline()
    fun onOffline()
    fun onLimited()
}
