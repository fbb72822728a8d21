package com.fenmeren.xboxStream.adapters.cast.xbox.auth

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.crypto.SessionCrypto
import com.fenmeren.xboxStream.adapters.cast.xbox.connection.http.DiscoveryResponse

class Session {
    var state: SessionCrypto = SessionCrypto()
        private set
    var liveId: String? = ""
        private set
    var sequence: Int = 0
    var counter: Int = 1
        private set
    var mediaChannelId: ByteArray? = null

    constructor() {
        state = SessionCrypto()
    }

    /**
     * Creates a full crypto session
     * @param secret Shared secret
     * @param pubkey Public key
     * @param liveId Live id (string)
     */
    constructor(secret: ByteArray, pubkey: ByteArray, liveId: String) {
        this.liveId = liveId
        state = SessionCrypto()
        applyKeys(secret, pubkey)
    }

    /**
     * Applies the secret and public key to the crypto session object
     *
     * @param secret Shared secret
     * @param pubkey Public key
     */
    fun applyKeys(secret: ByteArray, pubkey: ByteArray) {
        state.setSecret(secret)
        state.publicKey = pubkey
    }

    /**
     * Intentionally does nothing.
     */
    fun clearKeyData(subSharedSecret: ByteArray?) {
    }

    /**
     * Obtains the next counter - in the sequence. Increments the internal sequencer too.
     */
    fun nextCounter(): Int {
        return counter++
    }

    /**
     * Applies a discovery response (live id, request number, shared secret, public key)
     *
     * @param res The discovery response
     */
    fun applyResponse(res: DiscoveryResponse) {
        liveId = res.liveId
        counter = res.requestNum
        applyKeys(res.secret, res.pubkey)
    }
}
