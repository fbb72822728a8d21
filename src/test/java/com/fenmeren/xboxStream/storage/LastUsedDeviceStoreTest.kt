/*
 * Checks that LastUsedDeviceStore saves a device, reads it back with the adapter name "xbox"
 * turned into "xboxOne", and that clearing resets it to a default LastUsedDevicePropsObj.
 */
package com.fenmeren.xboxStream.storage

import com.fenmeren.xboxStream.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LastUsedDeviceStoreTest {
    @Test
    fun savesReadsWithTheOldAdapterNameMigratedAndClears() {
        LastUsedDeviceStore.saveLastUsed(LastUsedDevicePropsObj("xbox", "Den", "127.0.0.9", true))
        assertEquals(LastUsedDevicePropsObj("xboxOne", "Den", "127.0.0.9", true), LastUsedDeviceStore.getLastUsed())
        // The stored preference itself holds "xboxOne", not only the object that was read back.
        assertEquals("xboxOne", App.sharedPrefs.getString("last_used_adapter_name"))

        LastUsedDeviceStore.clearLastUsed()
        // After clearing, the read must equal a no-argument LastUsedDevicePropsObj, so cleared
        // fields come back as its defaults.
        assertEquals(LastUsedDevicePropsObj(), LastUsedDeviceStore.getLastUsed())
    }
}
