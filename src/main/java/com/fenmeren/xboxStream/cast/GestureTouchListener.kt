/*
 * Passes every touch on a view to a GestureDetector and always returns true, so the view's own
 * touch and click handling never runs.
 */
package com.fenmeren.xboxStream.cast

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

internal class GestureTouchListener(private val gestureDetector: GestureDetector) :
    View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        return true
    }
}
