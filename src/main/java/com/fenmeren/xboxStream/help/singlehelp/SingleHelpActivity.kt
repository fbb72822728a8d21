/*
 * Shows one help item from the "single_help" extra: its title, its description and, when it has a
 * YouTube video id, an embedded player. onCreate fills the text views and then calls setupPlayer.
 * setupPlayer either hides the player or shows it, ties it to the activity lifecycle and attaches
 * a VideoReadyListener that loads the video once the player is ready.
 */
package com.fenmeren.xboxStream.help.singlehelp

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.help.HelpItem
import com.fenmeren.xboxStream.utils.transparentNavigation
import com.fenmeren.xboxStream.utils.views.textviews.NunitosansTextView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class SingleHelpActivity: AppCompatActivity() {

    private fun setupPlayer(helpItem: HelpItem) {
        val youTubePlayerView = findViewById<YouTubePlayerView>(ViewIds.help_section_player_view)
        if (helpItem.youtubeVideoId != null) {
            youTubePlayerView.visibility = View.VISIBLE
            // Registering the view as an observer lets the player react to the activity's
            // lifecycle events.
            lifecycle.addObserver(youTubePlayerView)
            // hands the player a listener that puts the help video on it
            youTubePlayerView.addYouTubePlayerListener(VideoReadyListener(helpItem))
        }
        else {
            youTubePlayerView.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_help)
        transparentNavigation(window)

        // Throws if the extra is missing or is not a HelpItem.
        val helpItem = intent.getSerializableExtra("single_help") as HelpItem

        val titleView = findViewById<NunitosansTextView>(ViewIds.help_section_title_tv)
        titleView.text = helpItem.title

        val descriptionView = findViewById<NunitosansTextView>(ViewIds.help_section_description_tv)
        descriptionView.text = helpItem.description

        setupPlayer(helpItem)
    }
}
