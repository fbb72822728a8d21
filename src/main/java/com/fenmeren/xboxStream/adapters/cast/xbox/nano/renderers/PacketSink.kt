/*
 * Declares one suspending entry point that accepts raw packet bytes.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.nano.renderers

interface PacketSink {
    suspend fun process(data: ByteArray)
}
