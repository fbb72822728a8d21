/*
 * Adjacent options of one group form one visually joined block in OptionsAdapter.
 */
package com.fenmeren.xboxStream.optionsmenu

enum class OptionsGroup {
    VIDEO,
    AUDIO,
    CONTROLS,
    RECORD,
    EXTERNAL_CONTROLLER
}
