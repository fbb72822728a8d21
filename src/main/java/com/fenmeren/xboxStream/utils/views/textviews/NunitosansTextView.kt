package com.fenmeren.xboxStream.utils.views.textviews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The text view the layouts use; no font file ships with the app, so it keeps the default face.
 */
class NunitosansTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
