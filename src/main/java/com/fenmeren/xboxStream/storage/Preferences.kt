/*
 * Wraps SharedPreferences with typed getters and setters, and adds Gson JSON storage for objects
 * and lists. A missing or empty JSON string reads back as null. Each setter opens its own editor
 * and applies it, so the write shows in memory at once and reaches disk in the background.
 */
package com.fenmeren.xboxStream.storage

import android.content.SharedPreferences

import com.google.gson.Gson
import com.fenmeren.xboxStream.storage.json.ListTypeToken

class Preferences(preferences: SharedPreferences):PreferencesReader  {
    private val prefs:SharedPreferences


    init {
        this.prefs = preferences
    }

    override fun getBool(key:String, defValue: Boolean):Boolean {
        return this.prefs.getBoolean(key, defValue)
    }

    override fun getInt(key: String, defValue: Int): Int {
        return this.prefs.getInt(key, defValue)
    }

    fun <T> getList(key: String, clazz: Class<T>):ArrayList<T>? {
        // A missing key yields the default empty string, so both absent and empty values return
        // null instead of reaching Gson.
        val json = prefs.getString(key, "")
        if(json == "") {
            return null
        }
        val type = ListTypeToken(clazz)
        return Gson().fromJson(json, type)
    }

    fun getLong(key: String, defValue: Long):Long {
        return this.prefs.getLong(key, defValue)
    }

    fun <T> getObject(key: String, clazz: Class<T>):T? {
        val json = prefs.getString(key, "")
        if(json == "") {
            return null
        }
        return Gson().fromJson(json, clazz)
    }

    override fun getString(key: String, defValue: String?):String? {
        return this.prefs.getString(key, defValue)
    }

    fun putBool(key: String, value:Boolean) {
        this.prefs.edit().putBoolean(key, value).apply()
    }

    fun putInt(key: String, value:Int) {
        this.prefs.edit().putInt(key, value).apply()
    }

    fun putLong(key: String, value:Long) {
        this.prefs.edit().putLong(key, value).apply()
    }

    fun <T> putObject(key: String, value: T?) {
        // A null value is stored as the JSON text null, which getObject reads back as null.
        val json = Gson().toJson(value)
        prefs.edit().putString(key, json).apply()
    }

    fun putString(key:String, value:String?) {
        this.prefs.edit().putString(key, value).apply()
    }
}
