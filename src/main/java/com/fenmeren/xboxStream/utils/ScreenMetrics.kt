package com.fenmeren.xboxStream.utils

import android.content.res.Resources

object ScreenMetrics {
    /** The screen width in pixels. */
    fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels
}
