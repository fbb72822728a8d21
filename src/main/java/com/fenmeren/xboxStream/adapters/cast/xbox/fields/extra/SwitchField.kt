/*
 * Wraps an inner field whose integer value selects a name from choices. read stores the inner
 * value and returns the mapped name, throwing if no choice matches, and write delegates to the
 * inner field. Without an inner field both methods return false.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.PacketReader

class SwitchField(
    private val choices: HashMap<Int, String>,
    private val fields: MessageField?
) : MessageField() {

    override fun write(reader: PacketReader): Any? {
        if (fields !== null) {
            return fields.write(reader)
        }
        return false
    }

    override fun read(reader: PacketReader): Any {
        if (fields !== null) {
            fields.value = fields.read(reader)
            return choices[fields.value as Int]!!
        }
        return false
    }
}
