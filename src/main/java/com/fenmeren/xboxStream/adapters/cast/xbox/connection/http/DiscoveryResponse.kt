/*
 * Holds the parsed discovery reply: message bytes, live id, request number, secret and public key.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection.http

class DiscoveryResponse(val data: ByteArray, val liveId: String, val requestNum: Int, val secret: ByteArray, val pubkey: ByteArray)
