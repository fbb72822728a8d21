/*
 * Receives the two stream events that XboxJsonResponseInterpreter raises.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import org.json.JSONObject

interface XboxJsonCallback {
    suspend fun onReadyToStream()

    suspend fun onStreamState(json: JSONObject)
}
