// Replacement for the remote config service (not served here; there is no server): values come
// from the defaults XML given to setDefaultsAsync (<defaultsMap><entry><key/><value/></entry>...),
// read through the running Application's resources; fetchAndActivate changes nothing.
package com.google.firebase.remoteconfig

import android.content.Context
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {
    }

    fun setDefaultsAsync(xmlResId: Int) {
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        val parser = app.resources.getXml(xmlResId)
        var tag = ""
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") defaults[key] = parser.text.trim()
                XmlPullParser.END_TAG -> tag = ""
            }
        }
        parser.close()
    }

    fun fetchAndActivate() {
    }

    /** A missing or non-numeric value reads as 0. */
    fun getLong(key: String): Long = defaults[key]?.toLongOrNull() ?: 0L

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
