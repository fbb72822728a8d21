package com.fenmeren.xboxStream.draggableviews

import java.io.Serializable

/**
 * Serializable parcel containing the information of a dynamic layout.
 * @param sharedPrefsKey       the [SharedPreferences] file to be used to load & save user-arrangeable
 *                             draggable views
 * @param xmlLayoutId          the activity's layout resource
 */
data class DynamicLayoutParcel(val sharedPrefsKey: String,
                               val xmlLayoutId: Int,
                               val statusBarHeight: Int,
                               val actionBarHeight: Int) : Serializable
