/*
 * Contract for holding channels keyed by integer id and receiving connection errors.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.search.ConnectionException

interface ChannelRegistry {

    val channels : LinkedHashMap<Int,BaseChannel>
    fun onError(connectionException: ConnectionException)
}
