/*
 * Binds help items to list rows that show an icon and a title, and reports taps to the given
 * HelpItemClickListener. A single click listener serves every row and finds the tapped item
 * through the position that onBindViewHolder stores in the row's tag.
 */
package com.fenmeren.xboxStream.help.helplist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.help.HelpItem

class HelpListAdapter(
    private val callback: HelpItemClickListener,
    private val helpItems: ArrayList<HelpItem>
): RecyclerView.Adapter<HelpListAdapter.HelpViewHolder>() {

    class HelpViewHolder(
        view: View
    ): RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.help_name_tv)
        val iconView: ImageView = view.findViewById(R.id.help_icon_iv)
    }

    // the item position is stored in the view's tag
    private val clickListener = View.OnClickListener {
        callback.onHelpItemClick(helpItems[it.tag as Int])
    }

    override fun onBindViewHolder(holder: HelpViewHolder, position: Int) {
        // Each bind overwrites the tag, so a recycled row points at the item it now shows.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener(clickListener)
        holder.iconView.setImageResource(helpItems[position].iconRes)
        holder.nameView.text = helpItems[position].title
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_help, parent, false)
        return HelpViewHolder(view)
    }

    override fun getItemCount(): Int = helpItems.size

}
