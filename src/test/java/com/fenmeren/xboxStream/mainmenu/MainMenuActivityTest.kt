package com.fenmeren.xboxStream.mainmenu

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainMenuActivityTest {
    @Test
    fun launcherShowsItsRows() {
        val activity = Robolectric.buildActivity(MainMenuActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val rows = activity.findViewById<RecyclerView>(ViewIds.main_menu_rv)
        val names = (0 until rows.childCount).map {
            rows.getChildAt(it).findViewById<TextView>(ViewIds.list_item_main_menu_name_tv).text.toString()
        }
        assertEquals(listOf("Stream", "Options", "No ads", "Help"), names)
    }
}
