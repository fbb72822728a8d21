/*
 * Checks that R ids, including one from androidx.core's R, keep the values of the ViewIds
 * constants that view lookups such as the main-menu properties use.
 */
package com.fenmeren.xboxStream

import org.junit.Assert.assertEquals
import org.junit.Test

class BuildTest {
    @Test
    fun resourceIdsKeepTheValuesOfViewIds() {
        assertEquals(ViewIds.papa_view, R.id.papa_view)
        assertEquals(ViewIds.crown_iv, R.id.crown_iv)
        assertEquals(ViewIds.ALT, R.id.ALT)
        assertEquals(ViewIds.accessibility_custom_action_2, androidx.core.R.id.accessibility_custom_action_2)
    }
}
