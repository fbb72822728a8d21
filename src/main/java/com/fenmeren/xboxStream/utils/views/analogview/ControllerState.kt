package com.fenmeren.xboxStream.utils.views.analogview

/**
 * Each axis of both sticks is a signed 16-bit value and starts at zero.
 */
data class ControllerState(
    var rightX: Short = 0, var rightY: Short = 0,  // Vertical
    var leftX: Short = 0, var leftY: Short = 0,
)
