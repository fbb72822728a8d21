/*
 * Bundles optional JSON, raw bytes and an exception into one result.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import org.json.JSONObject

class ResponseResult(
    val json: JSONObject? = null, val data: ByteArray? = null, val error: Exception? = null
) {
}
