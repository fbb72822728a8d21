package com.fenmeren.xboxStream.common

import android.view.View
import android.widget.TextView

/** Shows the text, or hides the view when there is none. */
fun TextView.setTextOrHide(value: String?) {
    text = value
    visibility = if (value == null) View.GONE else View.VISIBLE
}
