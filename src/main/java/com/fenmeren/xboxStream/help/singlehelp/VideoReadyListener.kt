package com.fenmeren.xboxStream.help.singlehelp

import b.d.a.i.a.e_2
import b.d.a.i.a.g.a
import com.fenmeren.xboxStream.help.HelpItem

/**
 * The !! holds because setupPlayer builds this only for non-null ids.
 */
class VideoReadyListener(private val helpItem: HelpItem): a() {
    // passes the help video id to the player, starting at 0 seconds
    override fun h(youTubePlayer: e_2) {
        youTubePlayer.f(helpItem.youtubeVideoId!!, 0f)
    }
}
