/*
 * Opens the help list from the main menu intent and checks its three rows and their order. It then
 * opens the third row in SingleHelpActivity and checks the title, the description and a visible
 * player. webViewIn searches the player's view tree for its WebView, so the test can call the
 * page's JavaScript bridge by hand and check the loaded URL. A help item without a video is then
 * shown with its player hidden.
 */
package com.fenmeren.xboxStream.help

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.help.helplist.HelpListActivity
import com.fenmeren.xboxStream.help.singlehelp.SingleHelpActivity
import com.fenmeren.xboxStream.optionsmenu.startedFromMainMenu
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    /**
     * Searches depth first and returns the first WebView found, or null if the subtree has none.
     */
    private fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun helpListOpensSingleHelpWithItsVideo() {
        val ctx = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        val list = Robolectric.buildActivity(HelpListActivity::class.java, startedFromMainMenu("Help")).setup().get()
        looper.idle()
        val rows = list.findViewById<RecyclerView>(ViewIds.help_rv)
        // Titles come only from row views that are attached, so all three rows must fit on the
        // screen.
        val titles = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.help_name_tv).text.toString() }
        assertEquals(listOf(R.string.help_xbox_one_4160_connection_title, R.string.help_xbox_one_4162_connection_title,
            R.string.help_xbox_one_external_controller_title).map { ctx.getString(it) }, titles)

        // Child 2 is the row whose title is third in the list above, the external controller
        // entry.
        rows.getChildAt(2).performClick()
        val single = Robolectric.buildActivity(SingleHelpActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        looper.idle()
        assertEquals(ctx.getString(R.string.help_xbox_one_external_controller_title),
            single.findViewById<TextView>(ViewIds.help_section_title_tv).text.toString())
        assertEquals(ctx.getString(R.string.help_xbox_one_external_controller_description),
            single.findViewById<TextView>(ViewIds.help_section_description_tv).text.toString())
        val player = single.findViewById<View>(ViewIds.help_section_player_view)
        assertEquals(View.VISIBLE, player.visibility)
        // the system reports the network, the player page loads and reports ready (its YouTube service is not reachable here)
        ctx.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        looper.idle()
        val web = webViewIn(player)!!
        // The bridge is the JavaScript interface registered on the player's WebView. Calling its
        // ready methods directly stands for the page's own calls.
        val bridge = shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        bridge.sendYouTubeIFrameAPIReady()
        bridge.sendReady()
        looper.idle()
        // The last loaded URL must contain the item's video id, and the URL is also passed as the
        // failure message.
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.contains("UPYC_T0gLNk"))

        // A HelpItem built with null as its third argument must leave the player view GONE.
        val noVideo = Intent(ctx, SingleHelpActivity::class.java).putExtra("single_help", HelpItem("t", "d", null, 0))
        val plain = Robolectric.buildActivity(SingleHelpActivity::class.java, noVideo).setup().get()
        assertEquals(View.GONE, plain.findViewById<View>(ViewIds.help_section_player_view).visibility)
    }
}
