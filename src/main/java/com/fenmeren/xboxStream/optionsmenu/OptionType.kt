package com.fenmeren.xboxStream.optionsmenu

/**
 * SWITCH is used with booleans. INT is used with integers. BUTTON is used when you need a pressable button
 * that does some action when pressed.
 */
enum class OptionType {
    /**
     * SWITCH and INT items need a non-null sharedPrefKey when bound.
     */
    SWITCH,
    INT,
    BUTTON
}
