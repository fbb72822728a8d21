package com.fenmeren.xboxStream.utils.views.analogview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.fenmeren.xboxStream.R

/**
 * An on-screen analog stick: a base circle of [radius] px and a handle of [handleRadius] px that
 * follows the finger inside the base. While dragged it reports the handle's offset from the centre
 * as x and y from -1 to 1 (y grows downwards), and 0, 0 on release. A double tap is reported
 * through the double tap callback when the second press lands and again when it lifts.
 */
class JoystickView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var radius: Int = resources.getDimension(R.dimen.control_analog_stick_radius).toInt()
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    var handleRadius: Int = resources.getDimension(R.dimen.control_analog_stick_handle_radius).toInt()
        set(value) {
            field = value
            invalidate()
        }

    private val touchHandler = AnalogStickTouchHandler()

    // The handle's offset from the centre, in px.
    private var handle = Vector(0f, 0f)

    private var stateChangedCallback: ((Vector) -> Unit)? = null
    private var doubleTapCallback: ((JoystickView) -> Unit)? = null

    // The on-screen buttons' grey; the handle is that grey made opaque, darker than the base on a
    // light background (the layout editor).
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.controllerBtn) }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = basePaint.color or Color.BLACK }

    init {
        touchHandler.moveListener = { position -> moveHandle(position) }
        touchHandler.doubleTapListener = { doubleTapCallback?.invoke(this) }
    }

    fun setStateChangedCallback(callback: (Vector) -> Unit) {
        stateChangedCallback = callback
    }

    fun setDoubleTapCallback(callback: (JoystickView) -> Unit) {
        doubleTapCallback = callback
    }

    /**
     * [position] is the finger in view coordinates, or null once it lifts, which centres the
     * handle.
     */
    private fun moveHandle(position: Vector?) {
        var offset = if (position == null) Vector(0f, 0f) else position - Vector(width / 2f, height / 2f)
        if (offset.length() > radius) offset = offset.scale(radius / offset.length())
        handle = offset
        invalidate()
        stateChangedCallback?.invoke(offset.divide(radius.toFloat()))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchHandler.onTouchEvent(event)
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = 2 * radius
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        val centerY = height / 2f
        canvas.drawCircle(centerX, centerY, radius.toFloat(), basePaint)
        canvas.drawCircle(centerX + handle.x, centerY + handle.y, handleRadius.toFloat(), handlePaint)
    }
}
