/*
 * Hides the view but keeps its space, and turns off its clicks too.
 */
package com.fenmeren.xboxStream.extensions

import android.view.View

fun View.setShowAndClickable(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.INVISIBLE
    isClickable = show
}
