/*
 * Pairs a layout id with its shared-preferences key, with a custom toString label.
 */
package com.fenmeren.xboxStream.customcontrollermenu

data class ControllerProps(val layoutId: Int, val sharedPrefsKey: String) {
    override fun toString(): String = "CustomControllerProps(layoutId=$layoutId, sharedPrefsKey=$sharedPrefsKey)"
}
