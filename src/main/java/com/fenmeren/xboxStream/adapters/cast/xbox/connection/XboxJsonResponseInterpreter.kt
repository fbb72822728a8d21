/*
 * Dispatches console JSON messages on their integer "type" field: type 3 with state 1 forwards the
 * message as stream state, and type 4 calls onReadyToStream when "enabled" is true. The
 * streamRequested flag limits that type 4 handling to once until resetRequested clears it. All
 * other cases only print.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class XboxJsonResponseInterpreter(private val callback:XboxJsonCallback) {

    private var streamRequested = false

    suspend fun onJsonMessage(json: JSONObject){
        withContext(Dispatchers.IO) {
        println("on json res: ${json.toString()}")
        // getInt throws a JSONException when "type" is missing or not numeric, and the exception
        // reaches the caller.
        when (json.getInt("type")) {
            3 -> when (json.getInt("state")) {
                1 -> {
                    callback.onStreamState(json)
                }
                2 -> {
                    println("Streaming service started")
                }
                else -> {
                    println("im in a weird place 1. Maybe to keep sending requests?")
                }
            }
            4 -> {

                //Requesting stream should be done only once
                if (!streamRequested) {
                    // The flag is set before "enabled" is read, so a first type 4 message with
                    // enabled false still blocks later ones until a reset.
                    streamRequested = true
                    println("Ready to send stream connection request")
                    val streamEnabled = json.getBoolean("enabled")
                    if (streamEnabled) {
                        callback.onReadyToStream()
                    } else {
                        println("ERROR 3: streaming disabled! need to notify the user!. Maybe to add to onNanoJsonResponseFailed?")
                    }
                } else {
                    println("Xbox blocked the stream temporary. Try again in a few seconds")
                }

            }
            5 -> {
                println("on connection failed on 5. Maybe to add to onNanoJsonResponseFailed?")
            }
            else -> {
                println("im in a weird place 2. Maybe to add to onNanoJsonResponseFailed?")
            }
        }
        }
    }

    /**
     * Lets the next type 4 message request the stream again.
     */
    fun resetRequested(){
        streamRequested = false
    }
}
