package com.fenmeren.xboxStream.adapters.cast.xbox.session

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class ListType(
    integer: Any?,
    private val readType: NanoType<out Any?>
) : NanoType<Any?>(integer) {

    @Suppress("UNCHECKED_CAST")
    override fun read(packet_structure: PacketReader): Any? {
        throw Exception("not implemented dis!")
    }

    // Reads a count with readType, then count + 1 entries of the schema held in value
    @Suppress("UNCHECKED_CAST")
    override fun write(packet_structure: PacketReader): Any {
        // Each write here reads from packet_structure, so this reads the entry count.
        val length = readType.write(packet_structure) as Int

        val writeList = mutableListOf<Any?>()
        if (length >= 0) {
            val vl = value as LinkedHashMap<String, NanoType<out Any?>>
            // This runs length + 1 times: length 2 reads 3 entries, and a negative length yields
            // an empty list.
            for (i in length downTo 0) {
                val startOffset = packet_structure.offset
                val readList = mutableMapOf<String, Any>()

                for (entry in vl.keys) {
                    // A field that throws is left out of the entry, and the next field is still
                    // tried.
                    try {
                        readList[entry] = vl[entry]!!.write(packet_structure)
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
