/*
 * Shows a cancellable, dimmed dialog that lists log entries built from two parallel string arrays,
 * as headline and segment rows. The init block sets the content, sizes and dims the window, wires
 * the close button and fills the list, in that order. The companion method keeps the entry count
 * in shared preferences so callers can tell when entries were added or removed.
 */
package com.fenmeren.xboxStream.log

import android.content.Context
import android.view.WindowManager

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.ViewIds
import com.fenmeren.xboxStream.utils.ScreenMetrics
import com.fenmeren.xboxStream.dialog.BaseDialog

class LogDialog(context: Context, private val listener: LogDialogListener?)
    : BaseDialog(context, R.style.Theme_AppCompat_Light_Dialog) {

    private lateinit var listAdapter : LogAdapter

    init {
        setContentView(R.layout.dialog_log)
        // The width is 65% of the screen width: a 1080 px screen gives 702.0, truncated to 702.
        // The height wraps the content.
        window!!.setLayout(((ScreenMetrics.getScreenWidth() * 0.65)).toInt(), ConstraintLayout.LayoutParams.WRAP_CONTENT)
        setupWindow()
        setupCloseButton()
        setupRecycler()
    }

    private fun buildItems() : ArrayList<LogDialogItem> {
        val result = ArrayList<LogDialogItem>()
        val resources = context.resources
        val keys = resources.getStringArray(R.array.log_keys)
        val values = resources.getStringArray(R.array.log_values)

        // Walks from the last index to the first, so the newest entry is listed on top. With three
        // keys the list reads key2, value2, key1, value1, key0, value0. values is read at every
        // key index, so it must hold at least as many items as keys.
        for(pos in keys.size - 1 downTo 0){
            val key = keys[pos]
            result.add(LogDialogItem(LogItemType.HEADLINE, key))
            val value = values[pos]
            result.add(LogDialogItem(LogItemType.SEGMENT, value))
        }

        return result
    }

    private fun setupCloseButton() {
        // Back presses and outside taps cancel the dialog, and cancelling goes through dismiss, so
        // the listener is told in those cases as well as for the close button.
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        findViewById<AppCompatButton>(ViewIds.close_btn).setOnClickListener {
            dismiss()
        }
    }

    private fun setupWindow(){
        window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.35f)
        }
    }

    private fun setupRecycler(){
        val items = buildItems()
        findViewById<RecyclerView>(ViewIds.items_rv).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            // listAdapter is only set once init reaches this point.
            listAdapter = LogAdapter(items)
            adapter = listAdapter
        }
    }


    override fun dismiss() {
        super.dismiss()
        // The listener is nullable; when it is null, dismissal is not reported.
        listener?.onDismissed()
    }

    companion object {

        // Stores the current number of log entries and reports whether it differs from the last stored count.
        fun hasNewEntries(context: Context) : Boolean{
            val keysCount = context.resources.getStringArray(R.array.log_keys).size
            val previousEntries = App.sharedPrefs.getInt("last_saved_log_entries")
            // The new count is stored before returning, so a second call with an unchanged array
            // returns false. For example, stored 4 and now 5 gives true, then false.
            App.sharedPrefs.putInt("last_saved_log_entries", keysCount)
            return keysCount != previousEntries
        }


    }

}
