/*
 * Turns packets to and from byte arrays, using the ordered field list that PacketFormats gives for
 * one format name. deserialize reads a fixed header, then each field in order, and copies every
 * value it reads back into its field with setField. When a protected payload is present, it checks
 * the trailing 32-byte signature and decrypts the rest through the session state. serialize walks
 * the same fields, builds, pads and encrypts the protected part inline, then adds a length and
 * version header chosen by format name. The fields array is mutable shared state: setField and
 * deserialize change it, and serialize writes whatever it holds.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.packet

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.fields.PacketCodec as PacketSerializer
import com.fenmeren.xboxStream.utils.hexToBytes
import com.fenmeren.xboxStream.utils.slice
import com.fenmeren.xboxStream.utils.sliceFrom
import com.fenmeren.xboxStream.utils.toHexString
import java.security.MessageDigest

class PacketCodec(packet_format: String, private val data: ByteArray?) : PacketSerializer {
    private var format: String = packet_format;
    /**
     * These are new field instances for this codec alone, because fieldsFor builds new objects on
     * every call; their array order is the wire order.
     */
    private var fields =  PacketFormats.fieldsFor(packet_format)


    /**
     * A Pair sets the field value and, when its second part is non-null, the field length; any
     * other value replaces only the value. An unknown key throws on the non-null assertion.
     */
    override fun setField(key: String, value: Any) {
        val field = this.fields.findField(key)!!
        if(value is Pair <*,*>){
            field.second.value = value.first
            if(value.second!=null)
                field.second.length =value.second as Int
        }else{
            field.second.value =value
        }

    }

    override fun deserialize(session: Session?): HashMap<String, Any>? {
        val packet_structure = PacketReader(data!!)
        // The header is two type bytes, kept as hex text, followed by two shorts read as payload
        // length and version.
        val unpack = hashMapOf<String, Any>( "type" to packet_structure.readBytes(2).toHexString(), "payload_length" to packet_structure.readShort(), "version" to packet_structure.readShort())

        unpack?.let {
            // A version other than 0 or 2 is taken as the protected payload length, and the next
            // short becomes the version; for example, reading 48 then 2 stores
            // protected_payload_length 48 and version 2.
            if (unpack["version"] != 0 && unpack["version"] != 2) {
                unpack["protected_payload_length"] = unpack["version"]!!
                unpack["version"] = packet_structure.readShort()
            }

            // Fields are read in format order, so the array order must match the wire layout; each
            // value and its length are stored back on the field.
            this.fields.forEach{
                unpack[it.first] = it.second.read(packet_structure)
                 this.setField(it.first,Pair(unpack[it.first]!!,it.second.length))
            }
            if (unpack["type"] as? String == "") {
                this.format = "poweron"
            }

            // This runs only when the field was read as a byte array: the last 32 bytes are the
            // signature, and everything before them is the ciphertext.
            if (unpack["protected_payload"] is ByteArray) {
                val signed_payload = unpack["protected_payload"] as ByteArray
                unpack["protected_payload"] = slice(signed_payload,0,-32)
                unpack["signature"] = signed_payload.sliceFrom(-32)
                // The signature covers the whole received packet except its last 32 bytes and is
                // compared in constant time; a mismatch throws before any decryption, and a null
                // session also throws here.
                val expected_signature = session!!.state.sign(slice(data!!,0,-32))
                if (!MessageDigest.isEqual(expected_signature, unpack["signature"] as ByteArray)) {
                    throw Exception("invalid packet signature")
                }
                // The value read for the field keyed by an empty name is passed as the second
                // decrypt argument, matching the iv that serialize passes to encrypt.
                val decrypted = session.state.decrypt(unpack["protected_payload"] as ByteArray,unpack[""] as ByteArray)
                // The decrypted bytes are cut to the protected length from the header, which drops
                // the padding that serialize added.
                val decrypted_packet_structure = PacketReader(slice(decrypted,0,unpack["protected_payload_length"].toString().toInt()))
                val  protected_fields = PacketFormats.fieldsFor(this.format + "_protected")
                val  temp = hashMapOf<String, Any?>()
                unpack["protected_payload"] = temp
                // Each protected field is read into a map, which replaces the raw payload both in
                // the result and as the protected_payload field value.
                protected_fields.forEach{
                    temp[it.first] = it.second.read(decrypted_packet_structure)
                    this.setField("protected_payload",unpack["protected_payload"]!!)
                }
                unpack["protected_payload"] = temp
            }

        }
        return unpack!!
    }

    /**
     * Writes every field in format order, except that the protected_payload slot is replaced by an
     * encrypted block built from the matching _protected format.
     */
    override fun serialize(session: Session?): ByteArray?{

        val packet_structure = PacketReader(byteArrayOf())
        var protectedLength=0
        var paddedProtectedLength=0
        this.fields.forEach{
            if (it.first == "protected_payload") {
                val protected_packet_structure = PacketReader(byteArrayOf())
                // Values for the protected fields come from the map stored as the
                // protected_payload value, looked up by field name; when that value is null, the
                // defaults from PacketFormats are written.
                PacketFormats.fieldsFor(this.format + "_protected").forEach{
                    val field =this.fields.findField("protected_payload")
                    if(field!=null)
                        if(field.second.value!=null)
                            it.second.value = (field.second.value as Map<*, *>)[it.first]
                    it.second.write(protected_packet_structure)
                }

                protectedLength=protected_packet_structure.packetBytes.size
                // pad the protected payload up to a multiple of 16 bytes
                val excess= protectedLength % 16
                if (excess > 0) {
                    // Each pad byte holds the pad count: a 20-byte body has excess 4, so i runs
                    // from 5 to 16 and writes twelve bytes of value 12, for 32 bytes in total.
                    for (i in excess + 1..16) {
                        protected_packet_structure.writeByte(16 - excess)
                    }
                }
                 paddedProtectedLength = protected_packet_structure.packetBytes.size
                // Without a session, the encrypted block is left out of the body, although both
                // lengths above are still recorded.
                if (session != null) {
                    packet_structure.writeBytes(session.state.encrypt(protected_packet_structure.packetBytes, iv = this.fields.findField("")?.second?.value as? ByteArray))
                }
            } else {
                it.second.write(packet_structure);
            }
        }
        // The header is chosen by format name; any format not listed here gets its body back with
        // no header.
        if (this.format == "poweron") {
            return buildPacket(byteArrayOf(), packet_structure.packetBytes);
        } else if (this.format == "discovery_request") {
            return buildPacket(byteArrayOf(), packet_structure.packetBytes, byteArrayOf(0,0));
        } else if (this.format == "discovery_response") {
            return buildPacket(byteArrayOf(), packet_structure.packetBytes, versionHex = "2");
        } else if (this.format == "connect_request") {
            // connect_request carries two length shorts (unprotected, then protected), then
            // version bytes 0,2; the whole packet is signed and the signature appended, so this
            // branch needs a session.
            val packet = buildPacket(
                    byteArrayOf(), packet_structure.packetBytes, byteArrayOf(0,2), protectedLength = protectedLength, paddedProtectedLength = paddedProtectedLength
            ); 
            return packet + session!!.state.sign(packet);
        } else {
            return packet_structure.packetBytes;
        }
    }

    /**
     * The header is the type, then either the payload length and version bytes, or, when
     * protectedLength is given, the payload size minus the padded protected length, then
     * protectedLength, then versionByte. For example, a 100-byte body holding a 48-byte padded
     * block gives a first short of 52.
     */
    fun buildPacket(type: ByteArray, payload: ByteArray,versionByte: ByteArray=byteArrayOf(),versionHex :String?=null,protectedLength: Int ?=null,paddedProtectedLength: Int?=0): ByteArray {
        var message = PacketReader(byteArrayOf())
        if (protectedLength != null) {
            message.writeShort(payload.size - paddedProtectedLength!!);
            val final_1 = message.packetBytes
            message =PacketReader(byteArrayOf())
            message.writeShort(protectedLength);
            val final_2 = message.packetBytes

            return type + final_1 + final_2 + versionByte + payload;
        }
            message.writeShort(payload.size);
        val final = message.packetBytes
        // With no versionHex, the version is two zero bytes; otherwise a zero byte comes before
        // the hex-decoded version.
        return type + final + (if(versionHex==null) byteArrayOf(0,0)  else byteArrayOf(0) + hexToBytes(versionHex)) + payload;
}

    /**
     * A linear search that returns the first pair with the given name, so with duplicate names the
     * later ones are never found.
     */
    private fun Array<out Pair<String, PacketField>>.findField(key: String): Pair<String, PacketField>? =
            firstOrNull { it.first == key }
}
