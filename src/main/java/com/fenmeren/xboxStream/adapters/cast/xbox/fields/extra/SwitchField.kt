package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class SwitchField(
    private val choices: HashMap<Int, String>,
    private val fields: Field2?
) : Field2() {

    override fun write(reader: PacketReader): Any? {
        if (fields !== null) {
            return fields.write(reader)
        }
        return false
    }

    override fun read2(reader: PacketReader): Any {
        if (fields !== null) {
            fields.value = fields.read2(reader)
            // The selector is read as an Int and mapped to a name; an unknown selector throws.
            return choices[fields.value as Int]!!
        }
        return false
    }
}
