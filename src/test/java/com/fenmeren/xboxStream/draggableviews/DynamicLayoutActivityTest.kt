/*
 * Tests the draggable controller editor from end to end. It opens the editor from the custom
 * controller menu, drags and pinches the action button group, then leaves and checks the stored
 * layout. It then reopens the editor and finally applies the same layout to freshly inflated
 * stream controls. The touch helper builds finger MotionEvents with one or two pointers and drains
 * the looper after each one. The editor, the reopened editor and the stream controls all use the
 * prefs key from the parcel in the editor's intent, and App.searchResults is filled before each
 * test.
 */
package com.fenmeren.xboxStream.draggableviews

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.adapters.cast.xbox.nano.renderers.ControlsLayout
import com.fenmeren.xboxStream.customcontrollermenu.CustomControllerMenuActivity
import com.fenmeren.xboxStream.optionsmenu.optionRow
import com.fenmeren.xboxStream.utils.views.analogview.JoystickView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DynamicLayoutActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun searchResults() {
        // The guard leaves in place any value an earlier test already set.
        if (App.searchResults == null) App.initSearchResults(ctx) // as the main menu does
    }

    /** A touch on [view]: [pointers] are (x, y) positions in it, one or two. */
    private fun touch(view: View, action: Int, vararg pointers: Pair<Float, Float>) {
        // Each pointer's id equals its index, so the second finger is both id 1 and index 1.
        val props = Array(pointers.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(pointers.size) { MotionEvent.PointerCoords().apply { x = pointers[it].first; y = pointers[it].second } }
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, pointers.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0x1002, 0)
        view.dispatchTouchEvent(event)
        // Draining after every event lets any posted layout or drag handling finish before the
        // next touch or assertion.
        looper.idle()
    }

    @Test
    fun dragPinchSaveReopenAndStreamControlsUseTheLayout() {
        val menuController = Robolectric.buildActivity(CustomControllerMenuActivity::class.java).setup()
        val menu = menuController.get()
        looper.idleFor(Duration.ofSeconds(1))
        val rows = menu.findViewById<RecyclerView>(ViewIds.items_rv)
        optionRow(rows, ctx.getString(R.string.option_title_custom_controller_enable)).findViewById<View>(R.id.list_item_options_switch).performClick()
        optionRow(rows, ctx.getString(R.string.option_title_custom_controller_build)).performClick()
        val intent: Intent = shadowOf(menu).nextStartedActivity

        val editor = Robolectric.buildActivity(DynamicLayoutActivity::class.java, intent).setup().get()
        looper.idleFor(Duration.ofSeconds(1))
        // The four buttons and both sticks must be on screen once the editor has finished laying
        // out.
        listOf(R.id.a_btn, R.id.dpad_up_btn, R.id.left_trigger_btn, R.id.start_btn).forEach {
            assertTrue(editor.findViewById<View>(it).isShown)
        }
        val stick = editor.findViewById<JoystickView>(R.id.draggable_right_thumb_jv)
        assertTrue(stick.isShown && editor.findViewById<JoystickView>(R.id.draggable_left_thumb_jv).isShown)

        // drag the action buttons so that their centre follows the finger to x 200, then pinch them to twice the size
        val group = editor.findViewById<View>(R.id.draggable_action_container)
        val width = group.width
        val at = IntArray(2).also { group.getLocationInWindow(it) }
        // The down lands on the group's centre in window coordinates, and it uses half the width
        // for the vertical offset as well.
        touch(editor.window.decorView, MotionEvent.ACTION_DOWN, at[0] + width / 2f to at[1] + width / 2f)
        touch(editor.window.decorView, MotionEvent.ACTION_MOVE, 200f to 150f)
        touch(editor.window.decorView, MotionEvent.ACTION_UP, 200f to 150f)
        // Moving that centre to x 200 puts the left edge at 200 minus half the width: for example,
        // 100 for a group 200 pixels wide.
        assertEquals(200 - width / 2, group.left)
        // This is pointer index 1 shifted into the action's index bits. Combined with POINTER_DOWN
        // or POINTER_UP, it makes the event name the second finger.
        val second = MotionEvent.ACTION_POINTER_INDEX_SHIFT.let { 1 shl it }
        touch(group, MotionEvent.ACTION_DOWN, 0f to 0f)
        touch(group, MotionEvent.ACTION_POINTER_DOWN or second, 0f to 0f, 200f to 0f)
        // The first finger stays at 0 while the second goes from 200 to 400, 600 and 800. After
        // both fingers lift, scaleX must be 2 within 0.01.
        for (span in listOf(400f, 600f, 800f)) touch(group, MotionEvent.ACTION_MOVE, 0f to 0f, span to 0f)
        touch(group, MotionEvent.ACTION_POINTER_UP or second, 0f to 0f, 800f to 0f)
        touch(group, MotionEvent.ACTION_UP, 0f to 0f)
        assertEquals(2f, group.scaleX, 0.01f)

        // Back from the editor and then resuming the menu is the sequence after which the layout
        // must already be stored.
        editor.onBackPressed()
        menuController.pause().resume() // back on the custom controller menu
        val key = (intent.getSerializableExtra("dynamic_layout_parcel_id") as DynamicLayoutParcel).sharedPrefsKey
        val saved = App.sharedPrefs.getList(key, ViewPropsBundle::class.java)!!.first { it.id == R.id.draggable_action_container }
        // The stored width is the scaled size, twice the width measured before the pinch.
        assertEquals(2 * width, saved.width)

        val again = Robolectric.buildActivity(DynamicLayoutActivity::class.java, intent).setup().get()
        looper.idleFor(Duration.ofSeconds(1))
        val reopened = again.findViewById<View>(R.id.draggable_action_container)
        // The reopened editor must place the group at the stored x, y and width, read as left, top
        // and width.
        assertEquals(listOf(saved.x, saved.y, saved.width), listOf(reopened.left, reopened.top, reopened.width))

        // the stream's controls (inflated and handed over as XboxControlsView does) take the saved layout
        val stream = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controls = FrameLayout(stream)
        View.inflate(stream, R.layout.xbox_controls_layout, controls)
        stream.setContentView(controls)
        ControlsLayout.applyLayout(controls, controls.findViewById<ConstraintLayout>(ViewIds.papa_view))
        looper.idleFor(Duration.ofSeconds(1))
        val streamed = controls.findViewById<View>(R.id.draggable_action_container)
        assertEquals(listOf(saved.x, saved.y, saved.width), listOf(streamed.left, streamed.top, streamed.width))
    }
}
