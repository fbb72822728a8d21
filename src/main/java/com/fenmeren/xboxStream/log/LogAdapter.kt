/*
 * Binds log rows to one TextView each and styles headline rows and segment rows differently.
 * RecyclerView reuses holders for both kinds of row, so each bind calls exactly one of the two
 * style methods. Each method must overwrite the end constraint, padding and underline that the
 * other one may have left on the holder.
 */
package com.fenmeren.xboxStream.log

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.fenmeren.xboxStream.R

class LogAdapter (private val items : ArrayList<LogDialogItem>) : RecyclerView.Adapter<LogAdapter.LogViewHolder>(){

    class LogViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val titleView : TextView = view.findViewById(R.id.title_tv)
        val container : ViewGroup = view.findViewById(R.id.papa_view)

    }

    /**
     * Pins the title's end to the container and underlines it. requestLayout is called because
     * changing fields on the existing layout params object does not start a new layout pass by
     * itself.
     */
    private fun applyHeadlineStyle(holder : LogViewHolder){
        (holder.titleView.layoutParams as ConstraintLayout.LayoutParams).endToEnd = holder.container.id
        holder.titleView.setPadding(0, 30, 0, 30)
        holder.titleView.requestLayout()
        holder.titleView.paintFlags = holder.titleView.paintFlags.or(Paint.UNDERLINE_TEXT_FLAG)
    }

    private fun applySegmentStyle(holder : LogViewHolder){
        (holder.titleView.layoutParams as ConstraintLayout.LayoutParams).endToEnd = ConstraintSet.UNSET
        holder.titleView.setPadding(0, 12, 0, 8)
        // The underline left by a headline row is cleared; the other flags, such as anti-aliasing,
        // stay.
        holder.titleView.paintFlags = holder.titleView.paintFlags.and(Paint.UNDERLINE_TEXT_FLAG.inv()).or(Paint.LINEAR_TEXT_FLAG)
        holder.titleView.requestLayout()
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        holder.apply {
            titleView.text = items[position].text
            // Every type other than HEADLINE, which here is SEGMENT, gets the segment style.
            if(items[position].type == LogItemType.HEADLINE)
                applyHeadlineStyle(this)
            else
                applySegmentStyle(this)
        }
    }

    /**
     * Both item types share one layout and one holder class, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder
            =LogViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_log_content, parent, false))

    override fun getItemCount(): Int
            = items.size
}
