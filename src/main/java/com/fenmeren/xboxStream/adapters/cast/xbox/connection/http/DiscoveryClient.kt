/*
 * Posts a discovery message to an HTTP endpoint and turns the JSON reply into a DiscoveryResponse.
 * requestDiscovery switches to the IO dispatcher, sends the message as a form field through
 * VolleyRequester, and passes any non-null body to parseResponse. parseResponse reads the fields
 * under "res" and converts the three numeric arrays to bytes with toByteArray.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection.http

import android.content.Context
import com.android.volley.Request
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject

class DiscoveryClient {

    /**
     * Every key is read with a get call, so a missing field or wrong type throws JSONException
     * instead of giving a partial result.
     */
    private fun parseResponse(responseText: String): DiscoveryResponse {
        val root = JSONObject(responseText)
        val response = root.getJSONObject("res")
        val liveid = response.getString("liveid")
        val requestNum = response.getInt("request_num")
        val message = response.getJSONObject("message")
        val messageData = message.getJSONArray("data")
        val secret = response.getJSONObject("secret")
        val secretData = secret.getJSONArray("data")
        val pubkey = response.getJSONObject("pubkey")
        val pubkeyData = pubkey.getJSONArray("data")
        val messageByteArray = toByteArray(messageData)
        val secretByteArray = toByteArray(secretData)
        val pubkeyByteArray = toByteArray(pubkeyData)
        return DiscoveryResponse(messageByteArray, liveid, requestNum, secretByteArray, pubkeyByteArray)
    }

    private fun toByteArray(array: JSONArray): ByteArray {
        val size = array.length()
        val byteArray = ByteArray(size)
        for (i in 0 until size) {
            // Each element is turned into text and parsed as Int, then cut to its low 8 bits, so
            // 200 becomes -56; a non-numeric element throws NumberFormatException.
            val value = array[i].toString().toInt()
            byteArray[i] = value.toByte()
        }
        return byteArray
    }

    suspend fun requestDiscovery(context: Context, message: String): DiscoveryResponse? = withContext(Dispatchers.IO) {
        val requester = VolleyRequester()
        val params = hashMapOf("message" to message)
        val response = requester.sendRequest(context, "https://service.example:8800/connection/discovery", Request.Method.POST, params, "application/x-www-form-urlencoded; charset=UTF-8")
        // Null comes only from a null body; Volley errors arrive as exceptions thrown from
        // sendRequest.
        if (response != null) parseResponse(response) else null
    }
}
