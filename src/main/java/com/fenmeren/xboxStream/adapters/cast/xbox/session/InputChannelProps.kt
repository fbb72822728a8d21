/*
 * Immutable value holder grouping a connection id, frame id and channel id.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

data class InputChannelProps(
    val connectionId: Int,
    val frameId: Long,
    val channelId: Int
)
