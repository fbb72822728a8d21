package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class ListType(
    payload_format: Any?,
    private val readType: NanoType<out Any?>
) : NanoType<Any?>(payload_format) {

    @Suppress("UNCHECKED_CAST")
    override fun write(packet_structure: PacketReader): Any? {
        throw Exception("not implemented dis!")
    }

    // Reads a count with readType, then count entries of the schema held in value
    @Suppress("UNCHECKED_CAST")
    override fun read(packet_structure: PacketReader): Any {
        // This reads the entry count.
        val length = readType.read(packet_structure) as Int

        val writeList = mutableListOf<Any?>()
        if (length >= 0) {
            val vl = value as LinkedHashMap<String, NanoType<out Any?>>
            // This runs length times, and a negative length yields an empty list.
            for (i in 0 until length) {
                val startOffset = packet_structure.offset
                val readList = mutableMapOf<String, Any>()

                for (entry in vl.keys) {
                    // A field that throws is left out of the entry, and the next field is still
                    // tried.
                    try {
                        readList[entry] = vl[entry]!!.read(packet_structure)
                    } catch (e: Exception) {
                        continue
                    }
                }
                // Empty entries are dropped. If the offset did not move, the packet is exhausted.
                if (readList.isNotEmpty()) {
                    writeList.add(readList)
                } else if (packet_structure.offset == startOffset) {
                    // nothing more can be read from the packet
                    break
                }
            }
        }

        value = writeList
        return value as ArrayList<*>
    }

}
