/*
 * Walks the custom controller menu from the options screen. The steps are: open it through its
 * row, turn the custom controller on, launch the layout editor, come back, and restore the default
 * layout. Each activity is built from the nextStartedActivity intent of the one before, so the
 * menu gets the same extras the options screen sent. Results are checked in App.sharedPrefs and in
 * the latest toast.
 */
package com.fenmeren.xboxStream.customcontrollermenu

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.draggableviews.DynamicLayoutActivity
import com.fenmeren.xboxStream.draggableviews.DynamicLayoutParcel
import com.fenmeren.xboxStream.draggableviews.ViewPropsBundle
import com.fenmeren.xboxStream.optionsmenu.OptionsMenuActivity
import com.fenmeren.xboxStream.optionsmenu.optionRow
import com.fenmeren.xboxStream.optionsmenu.startedFromMainMenu
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CustomControllerMenuActivityTest {
    @Test
    fun useCustomBuildAndRestore() {
        val ctx = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        val options = Robolectric.buildActivity(OptionsMenuActivity::class.java, startedFromMainMenu("Options")).setup().get()
        looper.idle()
        optionRow(options.findViewById(ViewIds.items_rv), ctx.getString(R.string.option_title_custom_controller)).performClick()
        // Building the menu from the recorded intent, instead of a new one, keeps whatever extras
        // the options row put in it.
        val controller = Robolectric.buildActivity(CustomControllerMenuActivity::class.java, shadowOf(options).nextStartedActivity).setup()
        val menu = controller.get()
        // A one-second idle runs anything the menu posted with a delay before its rows are
        // searched.
        looper.idleFor(Duration.ofSeconds(1))
        // The row is looked up again on each use instead of reusing a view held from before a
        // click.
        val row = { title: Int -> optionRow(menu.findViewById<RecyclerView>(ViewIds.items_rv), ctx.getString(title)) }

        // The click goes to the row's switch, not the row, and must store use_custom_controller as
        // true.
        row(R.string.option_title_custom_controller_enable).findViewById<android.view.View>(R.id.list_item_options_switch).performClick()
        assertTrue(App.sharedPrefs.getBool("use_custom_controller", false))

        row(R.string.option_title_custom_controller_build).performClick()
        val editor = shadowOf(menu).nextStartedActivity
        assertEquals(DynamicLayoutActivity::class.java.name, editor.component!!.className)
        // The editor receives its layout and its prefs key through a serializable
        // DynamicLayoutParcel: the stream controls layout and xbox_one_draggable_views_props.
        val parcel = editor.getSerializableExtra("dynamic_layout_parcel_id") as DynamicLayoutParcel
        assertEquals(R.layout.xbox_controls_layout, parcel.xmlLayoutId)
        assertEquals("xbox_one_draggable_views_props", parcel.sharedPrefsKey)
        // Pause then resume is how the menu sees the return from the editor, and that return must
        // show custom_controller_saved.
        controller.pause().resume()
        looper.idle()
        assertEquals(ctx.getString(R.string.custom_controller_saved), ShadowToast.getTextOfLatestToast())

        // An entry is written first so the restore has something to remove. Confirming the dialog
        // must leave getList returning null for the key, and custom_controller_reset must be
        // shown.
        App.sharedPrefs.putObject(parcel.sharedPrefsKey, arrayListOf(ViewPropsBundle(1, 2, 3, 4, 5)))
        row(R.string.option_title_custom_controller_restore).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertNull(App.sharedPrefs.getList(parcel.sharedPrefsKey, ViewPropsBundle::class.java))
        assertEquals(ctx.getString(R.string.custom_controller_reset), ShadowToast.getTextOfLatestToast())
    }
}
