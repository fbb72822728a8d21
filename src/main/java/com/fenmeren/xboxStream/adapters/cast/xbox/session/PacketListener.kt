/*
 * Receives session events on top of ChannelRegistry: once when ready, then per decoded message.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

interface PacketListener: ChannelRegistry {
    fun onReady()

    fun onMessage(msg: LinkedHashMap<String, *>)
}
