/*
 * Contract for channel hosts: a coroutine scope, optional control channel hookup, search binding
 * and closing.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.search.ConnectionException
import kotlinx.coroutines.CoroutineScope

interface ChannelHost {
    val scope: CoroutineScope;

    /**
     * Defaults to a no-op, so implementers may skip it.
     */
    fun setControlChannel(controlChannel : ControlChannel) {}

    fun bindSearch(exception: ConnectionException)

    fun close()
}
