/*
 * Turns raw console packets into reply packets for one Session, with all PacketPacker work run on
 * the IO dispatcher. buildConnectRequest sends a random client UUID with the session's public key
 * and IV. parseConnRes reads the connect response, stores the participant id in session.sequence,
 * and answers a zero connect result with a local join packet. parseHeartbeat unpacks later
 * messages and, when a message asks for it, builds an acknowledgement, advances the session
 * counter and records any channel ids that open successfully. Failed checks give null or an empty
 * ResponseResult.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketPacker
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra.MessageField
import com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra.Packet
import com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra.findValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.UUID

class ResponseInterpreter {
    /**
     * Writes the most significant 64 bits and then the least significant, in ByteBuffer's default
     * big-endian order. For example, 00000000-0000-0001-0000-000000000002 becomes seven zero
     * bytes, 1, seven zero bytes, 2.
     */
    private fun uuidToBytes(uuid: UUID): ByteArray {
        val buffer = ByteBuffer.wrap(ByteArray(16))
        buffer.putLong(uuid.mostSignificantBits)
        buffer.putLong(uuid.leastSignificantBits)
        return buffer.array()
    }
    /**
     * Linear scan that returns the first pair whose key matches, or null when there is none.
     */
    private fun findByKey(fields: Array<Pair<String, MessageField>>, key: String): Pair<String, MessageField>? {
        for (pair in fields) {
            if (pair.first == key) {
                return pair
            }
        }
        return null
    }

    suspend fun parseConnRes(bs: ByteArray, session: Session): ByteArray? {
        return withContext(Dispatchers.IO) {
            val decoded = PacketPacker(bs).unpack(session);
            if (decoded == null) {
                println("packet decoded is null")
                return@withContext null
            }
            // A safe cast, so a payload that is missing or not a map is logged and yields null.
            var p = decoded["protected_payload"] as? HashMap<String, Any>
            if (p == null) {
                println("protected payload is null")
                return@withContext null
            }
            // The value must already be an Int; a Long or a string here also ends with null.
            var sequence = p["participant_id"] as? Int
            if (sequence == null) {
                println("participant id is null")
                return@withContext null
            }
            session.sequence = sequence;
            // Going through toString().toInt() accepts either an Int or a numeric string. A
            // missing key gives "null" and a NumberFormatException.
            if (p["connect_result"].toString().toInt() == 0) {
                val joinRequest = PacketPacker(null, "message.local_join")
                var joinPacket = joinRequest.pack(session)
                // A null join packet is only logged and is still returned as null.
                if (joinPacket == null) {
                    println("null!")
                }
                return@withContext joinPacket
            } else
                println("connection result is not 0!")
            return@withContext null
        }
    }
    suspend fun buildConnectRequest(session: Session): ByteArray? {
        return withContext(Dispatchers.IO) {
            val p = PacketPacker(null, "simple.connect_request")
            val uuid = UUID.randomUUID() // UUID of the client
            p.setField("uuid", uuidToBytes(uuid))
            // These non-null assertions throw unless the session's key state was set up first.
            p.setField("public_key", session.state.publicKey!!)
            p.setField("iv", session.state.iv!!)
            return@withContext p.pack(session)
        }
    }


    suspend fun parseHeartbeat(data: ByteArray, session: Session): ResponseResult {
        return withContext(Dispatchers.IO) {
            val p = PacketPacker(data)
            val f = try {
                p.unpack(session)
            } catch (e: Exception) {
                return@withContext ResponseResult(error = e)  // Return the exception wrapped in the result
            }

            // Only "D00D" packets are handled; anything else, including a null unpack, gives an
            // empty result.
            if (f != null && f["type"] as String == "D00D") {
                // For example, a name of "JSON" gives "_on_json".
                val handlerName = "_on_${f["name"].toString().lowercase()}"
                // JSON is decoded only inside the ack branch, so messages that need no ack return
                // json as null.
                val needAck = (f["flags"] as Array<Pair<String, Any?>>).findValue("need_ack") as Boolean
                var dec: JSONObject? = null
                if (needAck) {
                    if (handlerName == "_on_json"){
                        val payload = f["protected_payload"] as HashMap<String, Any>
                        dec = JSONObject(payload["json"] as String)
                    }
                    val ackPacket = PacketPacker(null, "message.acknowledge")
                    // The message's sequence number is used both as the low watermark and as the
                    // single entry added to processed_list, which is edited in place inside the
                    // packet's fields.
                    ackPacket.setField("low_watermark", f["sequence_number"]!!)
                    val fields = (ackPacket.packet as Packet).fields!!
                    val processedList = findByKey(fields, "processed_list")!!
                    val arr = processedList.second.value as ArrayList<HashMap<String, Any>>
                    arr.add(hashMapOf("id" to f["sequence_number"]!!))
                    processedList.second.value = arr
                    // The counter is advanced before packing, so the acknowledgement is packed
                    // with the new counter value.
                    session.nextCounter()
                    val ackData = ackPacket.pack(session)


                    if (handlerName == "_on_start_channel_response") {
                        val payload = f["protected_payload"] as HashMap<String, Any>
                        // Request id 0 is the input channel, passed to clearKeyData; id 1 is the
                        // media channel. Each is used only when its result is 0.
                        when (payload["channel_request_id"].toString().toInt()) {
                            0 -> {
                                if (payload["result"].toString().toInt() == 0) {
                                    println("setting input channel id")
                                    session.clearKeyData(payload["target_channel_id"] as ByteArray)
                                }
                            }

                            1 -> {
                                if (payload["result"] as Int == 0) {
                                    println("setting media channel id")
                                    session.mediaChannelId = payload["target_channel_id"] as ByteArray
                                }
                            }
                        }
                    }
                    return@withContext ResponseResult(data = ackData, json = dec)
                }
                println("returning empty array. no need to ack")
                return@withContext ResponseResult(json = dec)
            }
            println("heartbeat returns null 2")
            return@withContext ResponseResult()
        }
    }

}
