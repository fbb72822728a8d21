/*
 * Checks the controller overlay inflated from xbox_controls_layout under Robolectric.
 * ControlsLayout.applyLayout must hide, size and place views from the prefs written before it
 * runs, JoystickView must count a double tap only inside its window, and XboxControlsView must
 * turn stick touches into ControllerState callbacks and game-pad axes into frames handed to a
 * PacketSink. Main-looper work is run by idling it by hand before each check.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.nano.renderers

import android.app.Activity
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.draggableviews.ViewPropsBundle
import com.fenmeren.xboxStream.utils.views.analogview.ControllerState
import com.fenmeren.xboxStream.utils.views.analogview.JoystickView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ControlsLayoutTest {
    @Test
    fun showHideAndRadiusOptionsApplyAndTheSavedLayoutOnlyWhenCustomIsOn() {
        listOf("show_action_buttons", "show_left_joystick", "show_guide_button").forEach {
            // Turns three options off; each matching view must end up INVISIBLE and unclickable
            // while the rest stay visible.
            App.sharedPrefs.putBool("xbox_one_option_$it", false)
        }
        App.sharedPrefs.putInt("xbox_one_right_joystick_overall_radius", 100)
        App.sharedPrefs.putInt("xbox_one_right_joystick_handle_radius", 30)
        // A saved 50 by 50 size and position for the d-pad container, which must be ignored
        // because use_custom_controller is false.
        App.sharedPrefs.putObject("xbox_one_draggable_views_props",
            arrayListOf(ViewPropsBundle(R.id.draggable_d_pads_container, 50, 50, 7, 9)))
        App.sharedPrefs.putBool("use_custom_controller", false)

        // inflated and handed over as XboxControlsView does
        val stream = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controls = FrameLayout(stream)
        View.inflate(stream, R.layout.xbox_controls_layout, controls)
        stream.setContentView(controls)
        ControlsLayout.applyLayout(controls, controls.findViewById<ConstraintLayout>(ViewIds.papa_view))
        // Runs whatever applyLayout posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        for (id in listOf(R.id.draggable_action_container, R.id.draggable_left_thumb_jv, R.id.guide_btn)) {
            val hidden = controls.findViewById<View>(id)
            assertEquals(View.INVISIBLE, hidden.visibility)
            // Hidden views also stop taking clicks, not only drawing.
            assertFalse(hidden.isClickable)
        }
        val shown = listOf(R.id.draggable_d_pads_container, R.id.start_btn, R.id.back_btn, R.id.draggable_right_thumb_jv)
        shown.forEach { assertEquals(View.VISIBLE, controls.findViewById<View>(it).visibility) }
        val right = controls.findViewById<JoystickView>(R.id.draggable_right_thumb_jv)
        // The right stick takes its outer and handle radius straight from the two int prefs.
        assertEquals(listOf(100, 30), listOf(right.radius, right.handleRadius))
        assertEquals(132, controls.findViewById<View>(R.id.draggable_d_pads_container).width) // not the saved 50
    }

    @Test
    fun aStickDoubleTapCountsAfterAnEarlierLoneTap() {
        val stream = Robolectric.buildActivity(Activity::class.java).setup().get()
        val stick = View.inflate(stream, R.layout.xbox_controls_layout, FrameLayout(stream)).findViewById<JoystickView>(R.id.draggable_right_thumb_jv)
        var doubleTaps = 0
        // Counts calls to the stick's double-tap callback.
        stick.setDoubleTapCallback { doubleTaps++ }
        // Each call dispatches a fresh event at (5, 5) with the given action.
        val press = { action: Int -> stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0)) }
        press(MotionEvent.ACTION_DOWN); press(MotionEvent.ACTION_UP)
        Thread.sleep(300) // past the double tap window
        press(MotionEvent.ACTION_DOWN); press(MotionEvent.ACTION_UP)
        press(MotionEvent.ACTION_DOWN)
        // If the tap before the pause still counted, the first press after it would fire as well
        // and the total would be 2.
        assertEquals(1, doubleTaps)
    }

    @Test
    fun bothSticksReachTheStateCallbackAndAGamePadItsAxesToTheFrame() {
        val stream = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controls = XboxControlsView(stream)
        val frames = ArrayList<ByteArray>()
        // A Main-dispatcher scope, so frames reach the sink only when the main looper is idled
        // below.
        controls.start(7, 0, 1, CoroutineScope(Dispatchers.Main), object : PacketSink {
            override suspend fun process(data: ByteArray) { frames.add(data) }
        })
        val states = ArrayList<ControllerState>()
        // Copies each state, so later changes to the object passed in cannot rewrite entries
        // already stored.
        controls.controllerStateCallback = { states.add(it.copy()) }
        // Pushed fully to the right.
        controls.findViewById<View>(R.id.draggable_right_thumb_jv).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000f, 0f, 0))
        // 1000 px lies past the stick's edge, so the x axis saturates at Short.MAX_VALUE (32767);
        // exactly one callback so far.
        assertEquals(listOf(ControllerState(Short.MAX_VALUE, 0)), states)
        controls.findViewById<View>(R.id.draggable_left_thumb_jv).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000f, 0f, 0))
        // The left stick adds its own pair while the right stick's values stay.
        assertEquals(ControllerState(Short.MAX_VALUE, 0, Short.MAX_VALUE, 0), states.last())

        // A pad's left stick half way right; the system recycles the event after dispatch.
        fun pad(x: Float) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()),
            arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, x) }), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
        val event = pad(0.5f)
        controls.onGenericMotionEvent(event)
        event.recycle()
        // This may reuse the recycled object and overwrite its axis with -1, so a view still
        // holding the first event would send -1 instead of 0.5.
        pad(-1f)
        // Lets the Main scope run and hand its frame to the sink.
        shadowOf(Looper.getMainLooper()).idle()
        // The little-endian 16-bit value at bytes 62 and 63 of the last frame.
        val leftX = frames.last().let { it[44 + 18].toInt() and 0xFF or (it[44 + 19].toInt() shl 8) }
        // Half of Short.MAX_VALUE: 0.5 × 32767 = 16383.5, kept as 16383.
        assertEquals(16383, leftX)
    }
}
