package com.fenmeren.xboxStream.help.singlehelp

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.fenmeren.xboxStream.help.HelpItem

/**
 * The !! holds because setupPlayer builds this only for non-null ids.
 */
class VideoReadyListener(private val helpItem: HelpItem): AbstractYouTubePlayerListener() {
    // passes the help video id to the player, starting at 0 seconds
    override fun onReady(youTubePlayer: YouTubePlayer) {
        youTubePlayer.loadVideo(helpItem.youtubeVideoId!!, 0f)
    }
}
