package com.fenmeren.xboxStream.adapters.cast.xbox.connection.http

/**
 * Plain holder for the fields parsed from a discovery reply.
 */
class DiscoveryResponse(val data: ByteArray, liveid: String, requestNum: Int, secret: ByteArray, pubkey: ByteArray) {

    val liveId: String = liveid
    val requestNum: Int = requestNum
    val secret: ByteArray = secret
    val pubkey: ByteArray = pubkey
}
