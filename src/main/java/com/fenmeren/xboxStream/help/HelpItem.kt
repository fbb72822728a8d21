/*
 * A serializable help entry; youtubeVideoId is null when there is no video.
 */
package com.fenmeren.xboxStream.help

import java.io.Serializable

data class HelpItem (
    val title: String,
    val description: String,
    val youtubeVideoId: String?,
    val iconRes: Int
) : Serializable
