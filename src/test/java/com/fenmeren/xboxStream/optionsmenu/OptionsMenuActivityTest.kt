/*
 * Tests the options screen and provides two helpers that other tests share. startedFromMainMenu
 * returns the intent a main menu row starts, and optionRow scrolls the options RecyclerView until
 * a titled row is bound. Each test opens OptionsMenuActivity, usually from that intent, flips
 * switches or types into number fields, and then reads App.sharedPrefs to see what was stored.
 * Prefs are read with a default opposite to the expected value, so a key that was never written
 * also fails.
 */
package com.fenmeren.xboxStream.optionsmenu

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.mainmenu.MainMenuActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Taps the main menu row showing [rowText] and returns the intent it started. */
fun startedFromMainMenu(rowText: String): Intent {
    // Idles once instead of waiting for the spinner before the rows are clicked.
    val menu = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    val rows = menu.findViewById<RecyclerView>(ViewIds.main_menu_rv)
    (0 until rows.childCount).map { rows.getChildAt(it) }
        .first { it.findViewById<TextView>(ViewIds.list_item_main_menu_name_tv).text == rowText }.performClick()
    // The intent is only recorded, so the caller builds the next activity from it.
    return shadowOf(menu).nextStartedActivity
}

/** Scrolls the options list [rv] until the row titled [title] is bound, and returns it. */
fun optionRow(rv: RecyclerView, title: String): View {
    // Runs at most itemCount rounds: each round looks among the laid-out children for the title,
    // then scrolls to position i and idles so new rows get bound.
    for (i in 0 until rv.adapter!!.itemCount) {
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.list_item_options_name_tv).text == title }?.let { return it }
        rv.scrollToPosition(i)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // Reached only when no round found a laid-out row with that title.
    throw AssertionError("no row $title")
}

@RunWith(RobolectricTestRunner::class)
class OptionsMenuActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun open(intent: Intent? = null): OptionsMenuActivity {
        val activity = Robolectric.buildActivity(OptionsMenuActivity::class.java, intent).setup().get()
        // One second of looper time lets delayed start-up work finish before rows are read.
        looper.idleFor(Duration.ofSeconds(1))
        return activity
    }

    private fun row(activity: Activity, title: Int) =
        optionRow(activity.findViewById(ViewIds.items_rv), ctx.getString(title))

    private fun switchOf(row: View) = row.findViewById<CompoundButton>(R.id.list_item_options_switch)

    @Test
    fun optionsAreListedSavedAndKeptOnReopen() {
        val options = open(startedFromMainMenu("Options"))
        switchOf(row(options, R.string.option_xbox_one_title_show_back_button)).performClick()
        switchOf(row(options, R.string.option_title_stream_audio)).performClick()
        switchOf(row(options, R.string.option_xbox_one_title_show_navigation_buttons)).performClick()
        row(options, R.string.option_xbox_one_title_overall_radius_right_joystick)
            .findViewById<EditText>(R.id.list_item_options_decimal_et).setText("150")
        assertFalse(App.sharedPrefs.getBool("xbox_one_option_show_navigation_buttons", true))
        assertFalse(App.sharedPrefs.getBool("allow_audio_stream", true))
        assertFalse(App.sharedPrefs.getBool("xbox_one_option_show_back_button", true))
        assertEquals(150, App.sharedPrefs.getInt("xbox_one_right_joystick_overall_radius", 0))
        // each number field writes its own key only
        listOf("left_joystick_overall_radius", "left_joystick_handle_radius", "right_joystick_handle_radius").forEach {
            // A default of -1 can only come back if the key was never written.
            assertEquals(-1, App.sharedPrefs.getInt("xbox_one_$it", -1))
        }

        // A second activity opened without the menu's intent must read the saved values back.
        val again = open()
        assertFalse(switchOf(row(again, R.string.option_xbox_one_title_show_navigation_buttons)).isChecked)
        assertEquals("150", row(again, R.string.option_xbox_one_title_overall_radius_right_joystick)
            .findViewById<EditText>(R.id.list_item_options_decimal_et).text.toString())
    }

    @Test
    fun recordSwitchAsksForPermissionsAndControlsOffGreysDependentRows() {
        val options = open(startedFromMainMenu("Options"))
        val app = shadowOf(ctx)
        // Each call looks the row up again before tapping its switch.
        val record = { switchOf(row(options, R.string.option_title_show_record_btn)).performClick() }
        // Checks that the given permission is the last one requested, grants it in the shadow app
        // on success, then delivers the result with request code 1 and idles.
        val answer = { permission: String, result: Int ->
            assertEquals(permission, shadowOf(options).lastRequestedPermission.requestedPermissions[0])
            if (result == PackageManager.PERMISSION_GRANTED) app.grantPermissions(permission)
            options.onRequestPermissionsResult(1, arrayOf(permission), intArrayOf(result))
            looper.idle()
        }
        record() // on at start (App applies the capabilities): off
        assertFalse(App.sharedPrefs.getBool("allow_record", true))
        // Turning record on asks for write storage first; denying it shows the write error and
        // leaves both the pref and the switch off.
        record()
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED)
        assertEquals(ctx.getString(R.string.error_msg_permission_write), ShadowToast.getTextOfLatestToast())
        assertFalse(App.sharedPrefs.getBool("allow_record", true))
        assertFalse(switchOf(row(options, R.string.option_title_show_record_btn)).isChecked)
        record()
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED)
        // Write storage alone does not turn record on; it is enabled only once the audio
        // permission, asked second, is granted too.
        assertFalse(App.sharedPrefs.getBool("allow_record", true))
        answer(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED)
        assertTrue(App.sharedPrefs.getBool("allow_record", false))

        switchOf(row(options, R.string.option_title_show_controls)).performClick()
        // One second of looper time lets the list update its dependent rows.
        looper.idleFor(Duration.ofSeconds(1))
        assertFalse(App.sharedPrefs.getBool("allow_controls", true))
        for (title in listOf(R.string.option_title_custom_controller, R.string.option_xbox_one_title_show_back_button)) {
            val dependent = row(options, title)
            // Rows that depend on controls are dimmed to alpha 0.5 and disabled.
            assertEquals(0.5f, dependent.alpha)
            assertFalse(dependent.isEnabled)
        }
        // The video row does not depend on controls and stays enabled.
        assertTrue(row(options, R.string.option_title_stream_video).isEnabled)
    }
}
