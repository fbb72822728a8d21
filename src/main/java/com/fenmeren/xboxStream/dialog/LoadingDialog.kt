/*
 * Modal loading indicator with a title, an optional status line and an optional cancel button,
 * created only through its Builder because the constructor is private. The init block inflates the
 * layout, sizes the window, wires cancelling, fills the text and applies dimming. The layout must
 * be set first because every later step looks up views in it. After showing, callers can change
 * the title and status through the public setters.
 */
package com.fenmeren.xboxStream.dialog

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.utils.ScreenMetrics
import com.fenmeren.xboxStream.utils.views.textviews.NunitosansTextView

class LoadingDialog private constructor(
    context: Context,
    title: String,
    status: String?,
    private val onCancel: (() -> Any)?,
    dimAmount: Float,
    widthRatio: Float,
    canceledOnTouchOutside: Boolean,
    cancelable: Boolean,
    private val cancelOnBack: Boolean
) : BaseDialog(context, R.style.Theme_AppCompat_Light_Dialog){

    init {
        setContentView(R.layout.dialog_custom_indicator)
        // Width is a fraction of the screen width, e.g. 1080 px * 0.45 = 486 px, and the height
        // wraps the content.
        window!!.setLayout((ScreenMetrics.getScreenWidth() * widthRatio).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        configureCancel(canceledOnTouchOutside, cancelable)
        setMessages(title, status)
        applyDimAmount(dimAmount)
    }

    /**
     * Has no setters for status, dim amount, width ratio or back-cancelling, so build() passes the
     * defaults below for those.
     */
    class Builder(private val context: Context) {
        private var title: String= "Loading..."
        private var status: String? = null
        private var onCancel: (() -> Any)? = null
        private var dimAmount: Float = 0f
        private var widthRatio: Float = 0.45f
        private var canceledOnTouchOutside: Boolean = true
        private var cancelable: Boolean = true
        private var cancelOnBack: Boolean = false
        fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean): Builder {
            this.canceledOnTouchOutside = canceledOnTouchOutside
            return this
        }
        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }
        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }
        fun setOnCancel(onCancel: () -> Any): Builder {
            this.onCancel = onCancel
            return this
        }

        /**
         * Equality and hash use only the context, so two builders on the same context are equal
         * even with different titles or callbacks.
         */
        override fun hashCode(): Int {
            return context.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            return other is Builder && context == other.context
        }

        override fun toString(): String {
            return "Builder(context=$context)"
        }

        fun build(): LoadingDialog {
            return LoadingDialog(
                context = context,
                title = title,
                status = status,
                onCancel = onCancel,
                dimAmount = dimAmount,
                widthRatio = widthRatio,
                canceledOnTouchOutside = canceledOnTouchOutside,
                cancelable = cancelable,
                cancelOnBack = cancelOnBack
            )
        }
    }

    // The cancel button is only shown when a cancel callback was given
    private fun configureCancel(canceledOnTouchOutside: Boolean, cancelable: Boolean) {
        setCanceledOnTouchOutside(canceledOnTouchOutside)
        setCancelable(cancelable)
        // Clicking greys the button out and makes it unclickable before running the callback, so
        // repeated taps do not repeat it; nothing in this class enables it again.
        if (onCancel != null) {
            findViewById<AppCompatButton>(ViewIds.loading_cancel_btn).visibility = View.VISIBLE
            updateCancelButton(true)
            findViewById<AppCompatButton>(ViewIds.loading_cancel_btn).setOnClickListener {
                updateCancelButton(false)
                onCancel?.invoke()
            }
        }
    }

    private fun applyDimAmount(dimAmount: Float) {
        window?.let {
            // FLAG_DIM_BEHIND is always added; with the Builder default of 0f the dim amount
            // darkens nothing.
            it.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            it.setDimAmount(dimAmount)
        }
    }

    /**
     * Looks the button up again for each property; enabled picks the normal colours and
     * clickability, disabled the greyed ones.
     */
    private fun updateCancelButton(enabled: Boolean) {
        findViewById<AppCompatButton>(ViewIds.loading_cancel_btn).isClickable = enabled
        if (enabled) {
            findViewById<AppCompatButton>(ViewIds.loading_cancel_btn).setBackgroundColor(ContextCompat.getColor(context, R.color.cancelBtnBackground))
            findViewById<AppCompatButton>(ViewIds.loading_cancel_btn).setTextColor(ContextCompat.getColor(context, R.color.cancelBtnText))
        } else {
            findViewById<AppCompatButton>(ViewIds.loading_cancel_btn).setBackgroundColor(ContextCompat.getColor(context, R.color.cancelBtnBackgroundDisabled))
            findViewById<AppCompatButton>(ViewIds.loading_cancel_btn).setTextColor(ContextCompat.getColor(context, R.color.cancelBtnTextDisabled))
        }
    }

    private fun setMessages(title: String, status: String?) {
        findViewById<NunitosansTextView>(ViewIds.loading_tv).text = title
        // A null status leaves the status view in its layout-defined state; only a non-null one is
        // made visible.
        if (status != null) {
            findViewById<NunitosansTextView>(ViewIds.status_tv).text = status
            findViewById<NunitosansTextView>(ViewIds.status_tv).visibility = View.VISIBLE
        }
    }

    /**
     * INVISIBLE hides the line but keeps its space in the layout.
     */
    fun clearStatus() {
        findViewById<NunitosansTextView>(ViewIds.status_tv).text = ""
        findViewById<NunitosansTextView>(ViewIds.status_tv).visibility = View.INVISIBLE
    }

    /**
     * Changes only the text; after clearStatus the view stays INVISIBLE, so the new text is not
     * seen until something makes it visible.
     */
    fun setStatus(newStatus: String) {
        findViewById<NunitosansTextView>(ViewIds.status_tv).text = newStatus
    }

    fun setTitle(title: String) {
        findViewById<NunitosansTextView>(ViewIds.loading_tv).text = title
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The callback runs on back only when cancelOnBack is true and one was given; super then
        // cancels the dialog only if it is cancelable.
        if (cancelOnBack && onCancel != null) {
            onCancel.invoke()
        }
        super.onBackPressed()
    }
}
