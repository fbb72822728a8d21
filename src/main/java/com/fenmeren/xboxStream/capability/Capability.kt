/*
 * Maps each capability to its name in the capabilities resource, and turns lists of those names
 * back into enum values.
 */
package com.fenmeren.xboxStream.capability

enum class Capability(val xmlName: String) {

    VIDEO("video_stream"),
    AUDIO("audio_stream"),
    CONTROLLER("controller"),
    EXTERNAL_CONTROLLER("external_controller");

    companion object CapabilityParser {

        /**
         * Exact, case-sensitive match; an unknown name gives null.
         */
        fun fromXml(xmlCapability: String): Capability? = values().firstOrNull { it.xmlName == xmlCapability }

        fun parseList(xmlCapabilities: List<String>): ArrayList<Capability> {
            val out = ArrayList<Capability>()
            xmlCapabilities.forEach {
                val c = fromXml(it)
                if (c != null) out.add(c)
            }
            return out
        }
    }
}
