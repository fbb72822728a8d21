/*
 * Builds and parses encrypted session packets. serialize writes each schema field into a payload
 * and builds a header from the payload length, session counter and sequence, the flag bytes for
 * the packet name, and the channel. It then pads the payload to 16 bytes, encrypts it under an IV
 * derived from the header, and appends an HMAC over header plus ciphertext. deserialize reverses
 * this: it parses the header, checks the HMAC, decrypts, and reads the fields named by the
 * registry schema for the type found in the flags.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.fields.PacketCodec
import com.fenmeren.xboxStream.utils.slice
import com.fenmeren.xboxStream.utils.sliceTail
import com.fenmeren.xboxStream.utils.toHexString
import java.security.MessageDigest

class Packet(
    private var name: String = "",
    private var rawData: ByteArray? = null
) : PacketCodec {

    /**
     * Eight-byte channel id written into each header; deserialize overwrites it with the received
     * channel.
     */
    private var channel: ByteArray = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
    private var flagTable: FieldCodec = FieldCodec()
    var fields: Array<Pair<String, MessageField>>? = null
        private set

    init {
        if (name != "") {
            // Without a name, fields stays null, so serialize and setField throw until deserialize
            // assigns it.
            fields = StructureRegistry.fieldsFor(name)
        }
    }

    private fun findField(fieldArr: Array<Pair<String, MessageField>>, fieldName: String): Pair<String, MessageField>? {
        for (fld in fieldArr) {
            if (fld.first == fieldName) {
                return fld
            }
        }
        return null
    }

    fun setChannel(channel: ByteArray) {
        this.channel = channel
    }

    // Checks the trailing HMAC over header and encrypted payload
    private fun hasValidSignature(data: ByteArray, crypto: com.fenmeren.xboxStream.adapters.cast.xbox.auth.crypto.SessionCrypto): Boolean {
        if (data.size < 32) {
            return false
        }
        // The signature covers everything before the last 32 bytes, that is header plus
        // ciphertext; MessageDigest.isEqual compares without stopping at the first differing byte.
        val signed = data.copyOfRange(0, data.size - 32)
        val received = data.copyOfRange(data.size - 32, data.size)
        return MessageDigest.isEqual(crypto.sign(signed), received)
    }

    override fun serialize(session: Session?): ByteArray? {
        val writer = PacketReader(ByteArray(0))
        for (fieldDef in fields!!) {
            fieldDef.second.write(writer)
        }
        val payload = writer.packetBytes
        val header = byteArrayOf(0xD0.toByte(), 0x0D.toByte())
        val hdrWriter = PacketReader(ByteArray(0))
        hdrWriter.writeBytes(header)
        // The length is taken before padding is added, so the header records the unpadded payload
        // size.
        hdrWriter.writeShort(payload.size)
        hdrWriter.writeInt(session!!.counter)
        hdrWriter.writeInt(0)
        hdrWriter.writeInt(session.sequence)
        val flagVal = flagTable.typeBytes(name)
        hdrWriter.writeBytes(flagVal as ByteArray)
        hdrWriter.writeBytes(channel)
        // Pad the payload up to the AES block size
        val remainder = payload.size % 16
        if (remainder > 0) {
            val padSize = 16 - remainder
            // Writes 16 - remainder bytes, each equal to padSize: a 20-byte payload has remainder
            // 4, so twelve bytes of value 12 follow.
            for (n in remainder + 1..16) {
                writer.writeByte(padSize)
            }
        }
        // The payload IV is the header's first block encrypted with the IV key
        val encHeader = session.state.encrypt(hdrWriter.packetBytes.slice(0, 16), session.state.iv)
        // writer.packetBytes is read again here so that it includes the padding written above.
        val encPayload = session.state.encrypt(writer.packetBytes, session.state.key, encHeader)
        val assembled = hdrWriter.packetBytes + encPayload
        return assembled + session.state.sign(assembled)
    }

    override fun setField(key: String, value: Any) {
        // Throws if fields is null or no schema entry has this name.
        findField(fields!!, key)!!.second.value = value
    }

    override fun deserialize(session: Session?): HashMap<String, Any>? {
        val r = PacketReader(rawData!!)
        val item = hashMapOf(
            "type" to r.readBytes(2).toHexString(),
            "payload_length" to r.readShort(),
            "sequence_number" to r.readInt(),
            "target_participant_id" to r.readInt(),
            "source_participant_id" to r.readInt(),
            "flags" to flagTable.parseFlags(r.readBytes(2)),
            "channel_id" to r.readBytes(8),
            "protected_payload" to r.readBytes()
        ) as HashMap<String, Any>
        setChannel(item["channel_id"] as ByteArray)
        // The packet name comes from the "type" entry of the parsed flags.
        item["name"] = (item["flags"] as Array<Pair<String, *>>).findValue("type") as String
        name = item["name"] as String
        // The last 32 bytes of the protected payload are the HMAC; the rest is ciphertext.
        item["signature"] = (item["protected_payload"] as ByteArray).sliceTail(-32)
        item["protected_payload"] = (item["protected_payload"] as ByteArray).slice(0, -32)
        if (item["protected_payload"] != null) {
            val ciphertext = item["protected_payload"] as ByteArray
            val crypto = session!!.state
            // Verification runs over the whole raw packet; a packet shorter than 32 bytes or with
            // a mismatched HMAC yields null.
            if (!hasValidSignature(rawData!!, crypto)) {
                return null
            }
            // The payload IV is the header's first block encrypted with the IV key
            val encIv = crypto.encrypt(rawData!!.slice(0, 16), crypto.iv)
            val payload = crypto.decrypt(ciphertext, encIv)
            val pr = PacketReader(payload)
            item["decrypted_payload"] = payload
            fields = StructureRegistry.fieldsFor(item["name"] as String)
            val fieldsList = StructureRegistry.fieldsFor(item["name"] as String)
            val processedSchema = HashMap<String, Any>()
            for (fieldDef in fieldsList) {
                if (pr.offset < 0) {
                    return null
                }
                processedSchema[fieldDef.first] = fieldDef.second.read(pr)
            }
            // On success, protected_payload is replaced by a map from field name to parsed value.
            item["protected_payload"] = processedSchema
        }
        return item
    }
}
