/*
 * An image resource paired with a display width relative to the screen.
 */
package com.fenmeren.xboxStream.userinteraction

data class DescriptionItemImgMedia (
    val imgRes: Int,
    val widthPercentFromScreen: Float
)
