/*
 * An optional video id with a relative width and a width-to-height ratio for sizing.
 */
package com.fenmeren.xboxStream.userinteraction

data class DescriptionItemVideoMedia (
    val youtubeVideoId: String?,
    val videoWidthPercentFromScreen: Float,
    val widthToHeightRatio: Float
)
