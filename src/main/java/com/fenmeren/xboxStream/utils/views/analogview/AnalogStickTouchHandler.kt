package com.fenmeren.xboxStream.utils.views.analogview

import android.view.MotionEvent

/**
 * Follows one pointer at a time. moveListener gets its position while it is down and null when it
 * lifts. A short tap followed by a press within doubleTapTimeoutMs fires doubleTapListener and locks
 * the drag until the next up.
 */
class AnalogStickTouchHandler {

    private var activePointerId: Int? = null

    private var position : Vector? = null

    var moveListener: ((Vector?) -> Unit)? = null
    var doubleTapListener: (() -> Unit)? = null

    private var tapCandidate: Boolean = false
    private var lastDownTimeMs: Long = 0
    private var lastUpTimeMs: Long = 0
    private var dragLocked: Boolean = false

    private var tapTimeoutMs: Int = 225
    private var doubleTapTimeoutMs: Int = 225

    private fun updatePosition(newPosition: Vector?){
        position = newPosition
        moveListener?.invoke(position)
    }

    fun onTouchEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A press soon after a short tap notifies the listener and locks the drag
                if (tapCandidate) {
                    // lastUpTimeMs is only set when the last release counted as a tap.
                    val timeSinceLastTapMs = (System.currentTimeMillis() - lastUpTimeMs)
                    if(timeSinceLastTapMs < doubleTapTimeoutMs) {
                        doubleTapListener?.invoke()
                        dragLocked = true
                    } else {
                        // The earlier tap is stale, so this press may start a new one.
                        lastDownTimeMs = System.currentTimeMillis()
                    }
                } else {
                    lastDownTimeMs = System.currentTimeMillis()
                }
                // Further pointers are ignored while one is being tracked.
                if (activePointerId == null) {
                    val pointerIndex = event.actionIndex
                    activePointerId = event.getPointerId(pointerIndex)
                    updatePosition(Vector(event.getX(pointerIndex), event.getY(pointerIndex)))
                }


            }
            MotionEvent.ACTION_MOVE -> {
                val id = activePointerId
                if (id != null) {
                    // findPointerIndex returns -1 when the tracked pointer is not in this event,
                    // so that move is dropped.
                    val pointerIndex: Int = event.findPointerIndex(id)
                    if (pointerIndex >= 0) {
                        updatePosition(Vector(event.getX(pointerIndex), event.getY(pointerIndex)))
                    }
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> {
                // Releasing a locked drag notifies the listener; a short press counts as a tap
                if (dragLocked) {
                    // Clearing tapCandidate means the release ending a locked drag cannot start
                    // another double tap.
                    dragLocked = false
                    tapCandidate = false
                    doubleTapListener?.invoke()
                } else {
                    val timeSinceDownMs: Long = (System.currentTimeMillis() - lastDownTimeMs)
                    // For example, a release 150 ms after the press is under 225 ms and counts as
                    // a tap.
                    if (timeSinceDownMs < tapTimeoutMs) {
                        tapCandidate = true
                        lastUpTimeMs = System.currentTimeMillis()
                    } else {
                        tapCandidate = false
                    }
                }

                // Tap timing above runs for any lifted pointer, but position is cleared only when
                // the tracked one lifts.
                val pointerId = event.getPointerId(event.actionIndex)
                val id = activePointerId
                if (id != null && pointerId == id) {
                    activePointerId = null
                    updatePosition(null)
                }

            }
        }
    }
}
