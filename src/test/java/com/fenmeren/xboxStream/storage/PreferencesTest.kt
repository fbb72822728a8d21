/*
 * Checks that Preferences, over an Android SharedPreferences file under Robolectric, stores a
 * single object and a list and reads each back by class.
 */
package com.fenmeren.xboxStream.storage

import android.content.Context
import com.fenmeren.xboxStream.device.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    /**
     * Robolectric gives each test a fresh application, so the "test" file starts empty.
     */
    private val prefs = Preferences(
        RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
    )

    @Test
    fun objectsAndListsComeBackThroughGson() {
        // A key that was never written reads as null.
        assertNull(prefs.getObject("device", Device::class.java))
        prefs.putObject("device", Device("Living room", "10.0.0.2"))
        assertEquals("10.0.0.2", prefs.getObject("device", Device::class.java)!!.ip)

        prefs.putObject("list", arrayListOf(Device("a", "1"), Device("b", "2")))
        // The list is written with putObject but read with getList and the element class, so the
        // elements come back as Device objects whose names can be mapped.
        val list = prefs.getList("list", Device::class.java)!!
        assertEquals(listOf("a", "b"), list.map { it.name })
    }
}
