/*
 * Read-only view of preferences; omitted defaults are false, 0 and null.
 */
package com.fenmeren.xboxStream.storage

interface PreferencesReader {
    fun getBool(key: String, defValue: Boolean = false): Boolean
    fun getInt(key: String, defValue: Int = 0): Int
    fun getString(key: String, defValue: String? = null): String?
}
