/*
 * Lists the main menu entries and forwards taps to a callback. Each bind stores the row's position
 * in the item view's tag. One shared click listener reads that tag back to look up the chosen
 * item, so the tag has to be set on every bind.
 */
package com.fenmeren.xboxStream.mainmenu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenmeren.xboxStream.R

class MainMenuAdapter(private val callback: MainMenuCallback, private val items: ArrayList<MainMenuItem>)
    : RecyclerView.Adapter<MainMenuAdapter.MainMenuViewHolder>(){

    class MainMenuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView : TextView = view.findViewById(R.id.list_item_main_menu_name_tv)
    }

    /**
     * The cast relies on onBindViewHolder having stored an Int position in the tag.
     */
    private val itemClickListener = View.OnClickListener { view ->
        callback.onMenuItemSelected(items[view.tag as Int])
    }

    override fun onBindViewHolder(holder: MainMenuViewHolder, position: Int) {
        holder.apply {
            titleView.text = holder.itemView.context.getString(items[position].titleRes)
            // The tag is rewritten on each bind because a reused holder may now sit at another
            // position, and a stale tag would report the wrong item.
            itemView.tag = position
            itemView.setOnClickListener(itemClickListener)
            // Only NO_ADS gets its own color. The else branch resets the color, because a recycled
            // holder may have last shown NO_ADS.
            if(items[position] == MainMenuItem.NO_ADS)
                titleView.setTextColor(ContextCompat.getColor(titleView.context, R.color.no_ads_main_color))
            else
                titleView.setTextColor(ContextCompat.getColor(titleView.context, R.color.app_main_color))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : MainMenuViewHolder
            = MainMenuViewHolder(LayoutInflater.from(parent.context).inflate(

            R.layout.list_item_main_menu, parent, false))

    override fun getItemCount() : Int {
        return items.size
    }
}
