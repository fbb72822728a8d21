/*
 * Small device helpers: the status bar height from system resources, an IPv4 text check, opening
 * Wi-Fi settings and reading JSON assets.
 */
package com.fenmeren.xboxStream.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.Window
import org.json.JSONObject

object DeviceUtils {
    fun getStatusBarHeight(window: Window): Int {
        val resources = window.context.resources
        // The system dimension is looked up by name; when it is absent, the id is 0 and the height
        // is 0.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /** Four decimal numbers 0..255 joined by dots. */
    fun isValidIpAddress(ip: String): Boolean {
        val parts = ip.split(".")
        return parts.size == 4 && parts.all { it.length in 1..3 && it.all(Char::isDigit) && it.toInt() <= 255 }
    }

    fun openWifiSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }

    /** The JSON object in an asset file, or null when it cannot be read. */
    fun readJsonAsset(name: String, context: Context): JSONObject? {
        return try {
            JSONObject(context.assets.open(name).bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            null
        }
    }
}
