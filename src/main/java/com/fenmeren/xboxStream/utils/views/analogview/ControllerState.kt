package com.fenmeren.xboxStream.utils.views.analogview

/**
 * Both axes are signed 16-bit values and start at zero.
 */
data class ControllerState(
    var rightX: Short = 0, var rightY: Short = 0,  // Vertical
)
