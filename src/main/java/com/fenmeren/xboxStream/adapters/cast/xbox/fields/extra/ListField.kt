/*
 * Encodes a count-prefixed list of records whose layout is named by structure and fetched from
 * StructureRegistry. write puts the list size through writeInt, then writes each element's fields
 * in layout order, taking each value from the element's map by field name. read reverses this and
 * builds one map per record.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class ListField(
    private val structure: String,
    list: ArrayList<HashMap<String, Any?>>? = null
) : MessageField(list) {

    override fun write(packet_structure: PacketReader): Any {
        val list = value as ArrayList<*>
        packet_structure.writeInt(list.size)

        val format = StructureRegistry.fieldsFor(structure)
        var p = packet_structure

        for ((index, item) in list.withIndex()) {
            for (field in format) {
                // Each element maps field names to their values
                val element = list[index] as HashMap<*, *>
                // A key missing from the element sets the field's value to null before it is
                // written.
                field.second.value = element[field.first]
                field.second.write(p)
            }
        }

        return p
    }


    override fun read(packet_structure: PacketReader): Any {
        val count = packet_structure.readInt()

        val items: ArrayList<HashMap<String, Any?>> = ArrayList()

        for (index in 0 until count) {
            val format = StructureRegistry.fieldsFor(structure)
            val result: HashMap<String, Any?> = HashMap()

            for (field in format) {
                result[field.first] = field.second.read(packet_structure)
            }

            items.add(result)
        }

        value = items
        return items
    }
}
