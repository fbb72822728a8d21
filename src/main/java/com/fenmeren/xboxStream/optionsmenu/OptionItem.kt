package com.fenmeren.xboxStream.optionsmenu

import com.fenmeren.xboxStream.R

/**
 * One row of the options menu. Rows sharing an optionsGroup must be adjacent, or the group is
 * drawn as separate cards.
 */
data class OptionItem(
    val adapterName: String,
    val name: String, // Name that appears on the UI.
    val subtitle: String? = null,
    val optionsGroup: OptionsGroup,
    val type: OptionType,
    val sharedPrefKey: String? = null, //For BUTTON type, leave it null, for INT or SWITCH provide a string.
    val defaultValue: Any = true, //Default value only supports boolean and int.
    val titleColor: Int = R.color.app_secondary_color, //Color resource used for the title.
    val dependedOnItemId: Int? = null, //Disable the item when the item it depends on is OFF.
    var id: Int = 0 //Referenced by other items' dependedOnItemId.
)
