/*
 * Adds nothing to AppCompatButton; the (Context, AttributeSet) constructor allows inflation from
 * XML layouts.
 */
package com.fenmeren.xboxStream.utils.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class PressuredControllerBtn(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {}
