/*
 * Shows a dialog built from a UserInteractionBundle that can carry a title, two explanation texts,
 * an optional text input, a YouTube video or an image, and submit and cancel buttons. The
 * constructor lays out the content and binds each view from the bundle once. The flags it reads
 * (input, video, image) then steer show() and the submit check. Button presses and the dialog's
 * lifecycle reach the caller only through the InteractionCallback, and neither button listener
 * dismisses the dialog. While a video is bound, the player follows the activity's lifecycle, and
 * dismiss() releases it.
 */
package com.fenmeren.xboxStream.userinteraction

import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.dialog.BaseDialog
import com.fenmeren.xboxStream.utils.DeviceUtils
import com.fenmeren.xboxStream.utils.DialogHelper
import com.fenmeren.xboxStream.utils.ScreenMetrics
import com.fenmeren.xboxStream.common.setTextOrHide
import com.fenmeren.xboxStream.utils.views.textviews.NunitosansTextView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/**
 * widthPercent scales the window width from the screen width, and the bundle is read only during
 * construction.
 */
class UserInteractionDialog(
    private val activity: AppCompatActivity,
    private val callback: InteractionCallback,
    userInteractionsBundle: UserInteractionBundle,
    widthPercent: Float = 0.6f
) : BaseDialog(activity, R.style.mostPartScreen) {
    /**
     * onShow runs once the window is shown, and the input click comes last so the field is already
     * on screen.
     */
    override fun show() {
        super.show()
        callback.onShow()
        loadPendingUrl()
        performInputClick()
    }

    /**
     * This is the bundle identifier, handed back unchanged as the first onSubmit argument.
     */
    private var interactionId: Int? = null
    private var downloader: b.c.a.a.a.a? = null
    private var pendingUrl: String? = null


    /**
     * Starts the given video at 0 seconds as soon as the player reports ready, and is attached
     * only when a video id exists.
     */
    class VideoPlayListener(private val videoId: String) : AbstractYouTubePlayerListener() {
        override fun onReady(youTubePlayer: YouTubePlayer) {
            youTubePlayer.loadVideo(videoId, 0f)
        }
    }

    /**
     * These are set once in readBundleFlags. hasVideo is true whenever videoMedia exists, even if
     * its youtubeVideoId is null, and that still blocks the automatic input click.
     */
    private var hasInput = false
    private var hasVideo = false
    private var hasImage = false
    /**
     * Holds the raw bundle input mode (0, 1, 2 or another value), which is passed back as
     * onSubmit's flags.
     */
    private var inputType:Int? = null

    /**
     * bindInput stores these in the input's tag, and only ipTag is compared, in the submit
     * listener.
     */
    private val ipTag = 5
    private val numberTag = 6
    private val textTag = 4

    init {
        setContentView(R.layout.user_interaction_view)
        // The width is a fraction of the screen, e.g. 1920 px * 0.6 = 1152 px, while the height
        // follows the content; this must come after setContentView.
        window!!.setLayout((ScreenMetrics.getScreenWidth() * widthPercent).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Touching outside or pressing back cancels the dialog, which goes through dismiss() and
        // so reaches onDismiss, not onCancel.
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        bindBundle(userInteractionsBundle, activity)
    }

    /**
     * Flags are read first, then the text, media and button bindings work on the views inflated in
     * init.
     */
    private fun bindBundle(userInteractionsBundle: UserInteractionBundle, activity: AppCompatActivity) {
        readBundleFlags(userInteractionsBundle)
        inputType = userInteractionsBundle.inputType
        bindTexts(userInteractionsBundle, activity)
        bindButtons()
    }

    private fun bindButtons() {
        findViewById<AppCompatButton>(ViewIds.submit_btn).setOnClickListener(createSubmitListener())
        findViewById<AppCompatButton>(ViewIds.cancel_btn).setOnClickListener(createCancelListener())
    }

    private fun readBundleFlags(bundle: UserInteractionBundle) {
        interactionId = bundle.identifier
        hasInput = bundle.inputType != null
        hasVideo = bundle.videoMedia != null
        hasImage = bundle.imgMedia != null
    }

    private fun bindTexts(
        bundle: UserInteractionBundle,
        activity: AppCompatActivity
    ) {
        findViewById<NunitosansTextView>(ViewIds.title_tv).setTextOrHide(bundle.titleLabel)
        findViewById<NunitosansTextView>(ViewIds.explanation_top_tv).setTextOrHide(bundle.explanationTopLabel)
        findViewById<NunitosansTextView>(ViewIds.explanation_bottom_tv).setTextOrHide(bundle.explanationBottomLabel)
        bindInput(bundle.inputType, bundle.inputHint)
        bindSubmitText(bundle.btnText)
        setCancelVisible(bundle.withCancelBtn)
        bindMedia(bundle, activity)
    }

    private fun bindSubmitText(text :String?) {
        // A null label hides the submit button, which leaves no way to submit.
        if(text == null) findViewById<AppCompatButton>(ViewIds.submit_btn).visibility =View.GONE else findViewById<AppCompatButton>(ViewIds.submit_btn).apply {
            this.text = text
            visibility = View.VISIBLE
        }
    }

    private fun bindMedia(
        bundle: UserInteractionBundle,
        activity: AppCompatActivity
    ) {
        bindVideo(bundle, activity)
        bindImage(bundle.imgMedia)
    }

    private fun bindImage(imgMedia: DescriptionItemImgMedia?) {
        // A missing media entry or resource id hides the whole image container and leaves
        // bindImage early.
        val imgRes = imgMedia?.imgRes?: run {
            findViewById<ConstraintLayout>(ViewIds.image_container).visibility = View.GONE
            return
        }
        // imgMedia cannot be null on the following line because imgRes came from it, and the image
        // width becomes that fraction of its constrained parent width.
        findViewById<AppCompatImageView>(ViewIds.image_iv).setImageResource(imgRes)
        (findViewById<AppCompatImageView>(ViewIds.image_iv).layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth = imgMedia!!.widthPercentFromScreen
        findViewById<ConstraintLayout>(ViewIds.image_container).visibility = View.VISIBLE
    }

    private fun bindVideo(bundle: UserInteractionBundle, activity: AppCompatActivity) {
        // This checks the id, not just the media entry, so a video entry without an id hides the
        // player.
        if (hasVideoUrl(bundle.videoMedia)) {
            loadVideo(bundle.videoMedia!!, activity)
            findViewById<YouTubePlayerView>(ViewIds.player_view).visibility = View.VISIBLE
        } else {
            findViewById<YouTubePlayerView>(ViewIds.player_view).visibility = View.GONE
        }
    }

    private fun hasVideoUrl(videoMedia: DescriptionItemVideoMedia?): Boolean {
        return videoMedia?.youtubeVideoId != null
    }

    private fun loadVideo(videoMedia: DescriptionItemVideoMedia, activity: AppCompatActivity) {
        val videoId = videoMedia.youtubeVideoId
        // Adding the view as an observer makes it follow the activity's lifecycle events, and
        // dismiss() removes it again.
        videoId?.let { id ->
            activity.lifecycle.addObserver(findViewById<YouTubePlayerView>(ViewIds.player_view))
            findViewById<YouTubePlayerView>(ViewIds.player_view).addYouTubePlayerListener(VideoPlayListener(id))
        }
    }

    private fun bindInput(flags: Int?, inputHint: String?) {
        // A null mode hides the field, while any mode other than 0, 1 or 2 shows it with no
        // filter, tag or input type change.
        if (flags == null) {
            findViewById<AppCompatEditText>(ViewIds.input_et).visibility = View.GONE
        } else {
            findViewById<AppCompatEditText>(ViewIds.input_et).visibility = View.VISIBLE
            findViewById<AppCompatEditText>(ViewIds.input_et).imeOptions = EditorInfo.IME_ACTION_DONE
            when(flags) {
                // IP address input
                0 -> {
                    // This replaces any earlier filters, and IP mode sets no hint.
                    findViewById<AppCompatEditText>(ViewIds.input_et).filters = arrayOf(IpAddressFilter)
                    findViewById<AppCompatEditText>(ViewIds.input_et).tag = ipTag
                }
                // TYPE_NULL keeps the soft keyboard hidden
                1 -> {
                    findViewById<AppCompatEditText>(ViewIds.input_et).inputType = InputType.TYPE_NULL
                    // Modes 1 and 2 need a non-null hint, since a null one throws here.
                    findViewById<AppCompatEditText>(ViewIds.input_et).hint = inputHint!!
                    findViewById<AppCompatEditText>(ViewIds.input_et).tag = textTag

                }
                2 -> {
                    findViewById<AppCompatEditText>(ViewIds.input_et).inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    findViewById<AppCompatEditText>(ViewIds.input_et).hint = inputHint!!
                    findViewById<AppCompatEditText>(ViewIds.input_et).tag = numberTag

                }
            }
        }
    }

    /**
     * Accepts an insertion only if the resulting text is a prefix of a dotted quad whose parts are
     * each at most 255. Returning "" drops the inserted characters, while null keeps them exactly
     * as typed, commas included.
     */
    private object IpAddressFilter : InputFilter {
        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            // Only insertions are checked, so deletions (end == start) pass through unchanged.
            if (end > start) {
                // The text as it would read after the edit, commas read as dots: dest "192.16"
                // with "8" inserted at 6 gives "192.168".
                val newVal = (dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend)).replace(',', '.')
                if (newVal.matches(Regex("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?"))) {
                    // Trailing empty parts are dropped so "192.168." parses as 192 and 168, and
                    // "192.300" is rejected because 300 > 255.
                    if (newVal.split(".").dropLastWhile { it.isEmpty() }.toTypedArray().any { Integer.parseInt(it) > 255 }) {
                        return ""
                    }
                } else {
                    return ""
                }
            }
            return null
        }
    }

    private fun createSubmitListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                // Without an input field the text check is skipped.
                if (hasInput) {
                    val inputEt = findViewById<AppCompatEditText>(ViewIds.input_et)
                    val text = inputEt.text.toString()
                    // Empty text is always rejected. In IP mode commas are read as dots for the
                    // check, but onSubmit still receives the text as typed.
                    if (text == "" || (inputEt.tag == ipTag && !DeviceUtils.isValidIpAddress(text.replace(',', '.')))) {
                        DialogHelper.showToast(context, "input illegal!")
                        return
                    }
                }
                // Posting runs the callback after this click returns, and the text is read at that
                // later point; with no input, the hidden field's text is passed.
                Handler(Looper.getMainLooper()).post {
                    callback.onSubmit(
                        interactionId,
                        findViewById<AppCompatEditText>(ViewIds.input_et).text.toString(),
                        inputType
                    )
                }
            }
        }
    }

    private fun createCancelListener(): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                // This only reports the press, so the dialog stays open unless the callback closes
                // it.
                callback.onCancel()
            }
        }
    }

    override fun dismiss() {
        super.dismiss()
        downloader?.a()
        // The player goes with the dialog, off the activity's lifecycle.
        findViewById<YouTubePlayerView>(ViewIds.player_view).also { activity.lifecycle.removeObserver(it) }.release()
        // onDismiss fires after the player is released, for button, outside-touch and back
        // dismissals alike.
        callback.onDismiss()
    }


    /**
     * This is public so the cancel button can be toggled after construction, and init sets it from
     * withCancelBtn.
     */
    fun setCancelVisible(visible: Boolean) {
        findViewById<AppCompatButton>(ViewIds.cancel_btn).visibility = if (visible) View.VISIBLE else View.GONE
    }


    /**
     * if input SHOWING, click it to pop up Keyboard immediately.
     */
    private fun performInputClick() {
        // The click is made only for an input-only dialog, never when a video or image entry is
        // present.
        if (hasInput && !hasVideo && !hasImage) {
            findViewById<AppCompatEditText>(ViewIds.input_et).performClick()
        }
    }

    private fun loadPendingUrl() {
        pendingUrl?.let {
            downloader?.c(it, null, true)
        }
    }
}
