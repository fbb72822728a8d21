/*
 * Works like ListField, but the record count is written and read through the reader's short calls
 * instead of its int calls. write encodes a list of maps, taking each field by name from the
 * record and writing the fields in the order StructureRegistry gives. read returns a new list of
 * maps and also keeps it as value.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class MapField( structure:String,list: ArrayList<HashMap<String,Any?>>? =null) : MessageField(list){
    private val structure=structure;
    override fun write(packet_structure: PacketReader): Any {

        // A null value is written as an empty list, so only a zero count goes out.
        if(value== null){
           value = ArrayList<HashMap<String,Any?>>()
        }
        if(value is ArrayList<*>){
            val hashMap = (value as ArrayList<*>)
            packet_structure.writeShort(hashMap.size)
            val format: Array<Pair<String, MessageField>> =  StructureRegistry.fieldsFor(structure);
            var message_bytes = packet_structure
            // Entries that are not HashMaps still count toward the written size but write no
            // fields.
            for(entry in hashMap){

                    for (field in format) {
                        if (entry is HashMap<*, *>) {
                            field.second.value = entry[field.first]
                            field.second.write(packet_structure)
                        }
                    }
                }

            return message_bytes;
        }
        Exception("kestrel! should not reach here!!");
        return "kestrel"

    }

    override fun read(packet_structure: PacketReader): Any {
        val count = packet_structure.readShort();
        var items: ArrayList<HashMap<String,Any?>> = ArrayList();
        for(index in 0 until count){
            var format: Array<Pair<String,MessageField>> =  StructureRegistry.fieldsFor(structure);
            var result:HashMap<String,Any?> =  HashMap();

            for (field in format){

                result[field.first] = field.second.read(packet_structure);
            }
            items.add(result);
        }
        value=items;
        return items;
    }
}
