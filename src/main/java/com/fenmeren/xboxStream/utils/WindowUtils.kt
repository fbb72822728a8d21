package com.fenmeren.xboxStream.utils

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.core.content.ContextCompat

fun Window.setStatusBarColorRes(colorRes: Int) {
    statusBarColor = ContextCompat.getColor(context, colorRes)
}

@JvmName("setStatusBarColorResOf")
fun setStatusBarColorRes(window: Window, colorRes: Int) = window.setStatusBarColorRes(colorRes)

fun Window.transparentNavigation() {
    navigationBarColor = Color.TRANSPARENT
}

@JvmName("transparentNavigationOf")
fun transparentNavigation(window: Window) = window.transparentNavigation()

/** Enables or disables the view and every view inside it. */
fun View.setEnabledRecursively(enabled: Boolean) {
    isEnabled = enabled
    if (this is ViewGroup) {
        for (i in 0 until childCount) getChildAt(i).setEnabledRecursively(enabled)
    }
}

/** The entry name of the view's id, e.g. "draggable_action_container", or null without one. */
fun getResourceName(view: View): String? {
    if (view.id == View.NO_ID) return null
    return try {
        view.resources.getResourceEntryName(view.id)
    } catch (e: Exception) {
        null
    }
}
