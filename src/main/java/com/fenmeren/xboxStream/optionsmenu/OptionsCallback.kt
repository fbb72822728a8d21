/*
 * Receives the adapter's user actions, namely switch toggles, button presses and number edits, and
 * supplies the adapter's RecyclerView.
 */
package com.fenmeren.xboxStream.optionsmenu

import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView

interface OptionsCallback {
    fun onSwitchChanged(buttonView: CompoundButton, optionItem: OptionItem, isChecked: Boolean)
    fun onItemClicked(optionItem: OptionItem)
    fun onIntValueChanged(optionItem: OptionItem, newValue: Int)
    fun getRecyclerView(): RecyclerView
}
