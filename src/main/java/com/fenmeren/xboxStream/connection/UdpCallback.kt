/*
 * Receives a datagram payload or an error; the default handler ignores both.
 */
package com.fenmeren.xboxStream.connection

interface UdpCallback {
    /**
     * A null data value means no packet arrived before timeout or close.
     */
    suspend fun onUdpData(data: ByteArray?, e: Exception? = null) {
    }
}
