/*
 * Displays a list of OptionItem rows in a RecyclerView. Each row is a switch, a numeric field or a
 * pressable button, depending on its type, and consecutive rows of the same OptionsGroup get
 * backgrounds that join into one block. Switch and number values are read from stored options when
 * a row is bound, and each user change is handed to OptionsCallback rather than saved here. Rows
 * can depend on a switch item. Each bound row's view is kept in boundViews with its position as
 * its tag, so toggling a switch can find the rows that depend on it and dim or enable them. Views
 * leave that set when they are recycled or when clearBoundViews is called.
 */
package com.fenmeren.xboxStream.optionsmenu

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.utils.setEnabledRecursively

class OptionsAdapter(
    private var callback: OptionsCallback,
    private var optionItems: ArrayList<OptionItem>
) :
    RecyclerView.Adapter<OptionsAdapter.OptionViewHolder>() {

    /**
     * Item views currently bound to a position. updateDependentItems walks this set, so a view
     * must leave it once it no longer shows the position in its tag.
     */
    private val boundViews = HashSet<View>()

    /**
     * Shared by every BUTTON row. The container's tag holds the adapter position set in
     * bindButtonOption, and that position picks the item passed to the callback.
     */
    private val clickListener = View.OnClickListener { v ->
        val optionItem = optionItems[v.tag.toString().toInt()]
        callback.onItemClicked(optionItem)
    }

    /**
     * Shared by every switch, whose tag is its position. Dependent rows are updated before the
     * callback hears of the new state.
     */
    private val checkListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        updateDependentItems(
            callback.getRecyclerView(),
            optionItems[buttonView.tag as Int].id,
            isChecked
        )
        callback.onSwitchChanged(buttonView, optionItems[buttonView.tag as Int], isChecked)
    }

    class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ViewGroup = view.findViewById(R.id.papa_view)
        val nameView: TextView = view.findViewById(R.id.list_item_options_name_tv)
        val subtitleView: TextView = view.findViewById(R.id.list_item_options_subtitle_tv)
        val switchView: SwitchCompat = view.findViewById(R.id.list_item_options_switch)
        val decimalEditText: AppCompatEditText =
            view.findViewById(R.id.list_item_options_decimal_et)
        /**
         * Kept so the watcher from an earlier binding can be removed before this holder is bound
         * to another row.
         */
        var textWatcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_options_menu, parent, false)

        return OptionViewHolder(view)
    }

    /**
     * The recycled view will soon show another position, so dependency updates must no longer
     * reach it.
     */
    override fun onViewRecycled(holder: OptionViewHolder) {
        super.onViewRecycled(holder)
        boundViews.remove(holder.itemView)
    }

    override fun getItemCount(): Int {
        return optionItems.size
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        bindTitleColor(holder, position)
        applyBackground(holder, position)
        holder.container.setOnClickListener(null) //Clear a listener left over from a recycled item.
        //Bind title and subtitle.
        holder.nameView.text = optionItems[position].name
        val subtitle = optionItems[position].subtitle

        if (subtitle != null) {
            holder.subtitleView.text = subtitle
            holder.subtitleView.visibility = View.VISIBLE

        } else {
            holder.subtitleView.visibility = View.GONE
        }
        bindOption(holder, position)

        bindDependencyState(holder, position)

        holder.itemView.tag = position  //Used to look up the item when its dependency changes.
        // The view is added after its tag is set, so every view in the set carries a position tag.
        boundViews.add(holder.itemView)
    }

    private fun bindOption(holder: OptionViewHolder, position: Int) {
        when (optionItems[position].type) {
            OptionType.SWITCH -> {
                bindSwitchOption(holder, position)
            }

            OptionType.INT -> {
                bindIntOption(holder, position)
            }

            OptionType.BUTTON -> {
                bindButtonOption(position, holder)
            }
        }
    }

    private fun bindButtonOption(
        position: Int,
        holder: OptionViewHolder
    ) {
        //Make sure none of the other views affect it.
        holder.decimalEditText.visibility = View.GONE
        holder.switchView.visibility = View.GONE

        holder.container.tag = position
        holder.container.setOnClickListener(clickListener)
    }

    private fun bindIntOption(
        holder: OptionViewHolder,
        position: Int
    ) {
        holder.switchView.visibility = View.GONE
        holder.decimalEditText.visibility = View.VISIBLE
        // Detach the previous watcher first. Otherwise setText below would fire it and report this
        // value against the item that watcher was made for.
        holder.decimalEditText.removeTextChangedListener(holder.textWatcher)

        // For INT items, sharedPrefKey must be non-null and defaultValue must be an Int, or this
        // throws.
        holder.decimalEditText.setText(
            OptionsMenuItems.Companion.getIntOption(
                optionItems[position].sharedPrefKey!!,
                optionItems[position].defaultValue as Int
            ).toString()
        )


        holder.textWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An emptied field shows the default as a hint and reports the default. For
                // example, with a default of 30, clearing the field sends 30.
                if (s == null || s.isEmpty()) {
                    holder.decimalEditText.hint =
                        (optionItems[position].defaultValue as Int).toString()

                    callback.onIntValueChanged(
                        optionItems[position],
                        holder.decimalEditText.hint.toString().toInt()
                    )
                } else {
                    if(holder.decimalEditText.hint != null){
                        holder.decimalEditText.hint = null
                    }

                    // If the text does not parse as an Int, as with "12-" or a value past
                    // Int.MAX_VALUE, the last character is dropped. setText runs this watcher
                    // again on the shorter text before the report below reads the field.
                    try{
                        holder.decimalEditText.text.toString().toInt()
                    }catch (e:NumberFormatException){
                        holder.decimalEditText.setText(
                            s.subSequence(
                                0,
                                s.length - 1
                            ).toString()
                        )
                    }

                    callback.onIntValueChanged(
                        optionItems[position],
                        holder.decimalEditText.text.toString().toInt()
                    )
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }

        holder.decimalEditText.addTextChangedListener(holder.textWatcher)
    }

    private fun bindSwitchOption(
        holder: OptionViewHolder,
        position: Int
    ) {
        holder.decimalEditText.visibility = View.GONE
        holder.switchView.visibility = View.VISIBLE
        // Clear the listener so that setting the stored value below does not run checkListener and
        // report a change the user did not make.
        holder.switchView.setOnCheckedChangeListener(null)
        holder.switchView.isChecked =
            OptionsMenuItems.getBoolOption(
                optionItems[position].sharedPrefKey!!,
                optionItems[position].defaultValue as Boolean
            )
        // checkListener reads this tag to find the item.
        holder.switchView.tag = position
        holder.switchView.setOnCheckedChangeListener(
            checkListener
        )
    }

    private fun bindTitleColor(holder: OptionViewHolder, position: Int) {
        holder.nameView.setTextColor(
            ContextCompat.getColor(
                holder.nameView.context,
                optionItems[position].titleColor
            )
        )
    }

    /**
     * Items with no dependency are enabled. Otherwise the row is enabled only when the depended-on
     * item's preference is true, and that item's default is used if it is unset. first throws if
     * no item has that id.
     */
    private fun bindDependencyState(
        holder: OptionViewHolder,
        position: Int
    ) {
        val optionItem = optionItems[position]
        val dependsOnId = optionItem.dependedOnItemId

        if (dependsOnId == null) {
            // Rows with no dependency fade to full opacity and are enabled, which also undoes a
            // dimmed state left over from a recycled view.
            applyEnabledState(holder.itemView, true, animate = true)
            return
        }

        val dependsOnOptionItem = optionItems.first { it.id == dependsOnId }

        val dependsOnStatus =
            App.sharedPrefs.getBool(dependsOnOptionItem.sharedPrefKey!!, dependsOnOptionItem.defaultValue as Boolean)

        // Applied without animation, so the row shows its state as soon as it is bound.
        applyEnabledState(holder.itemView, dependsOnStatus, animate = false)
    }

    private fun applyEnabledState(
        item: View,
        enabled: Boolean,
        animate: Boolean
    ) {

        // Disabled rows are drawn at half opacity.
        val targetAlpha = if (enabled) 1.0f else 0.5f

        // When animated, the views are enabled or disabled only after the 500 ms fade ends, so
        // they keep their old state during the fade.
        if (animate) {
            animateAlpha(item, targetAlpha) {
                item.setEnabledRecursively(enabled)
            }
        } else {
            item.alpha = targetAlpha
            item.setEnabledRecursively(enabled)
        }
    }

    /**
     * Only rows that are currently bound are changed. A row scrolled off gets its state from
     * bindDependencyState, which reads the stored preference when the row is bound again.
     */
    private fun updateDependentItems(
        recyclerView: RecyclerView,
        changedItemId: Int,
        newState: Boolean
    ) {
        for (view in boundViews) {
            val position = view.tag as Int

            val targetItem = optionItems[position]
            val dependsOnItemId = targetItem.dependedOnItemId

            if (dependsOnItemId == null || dependsOnItemId != changedItemId) continue

            applyEnabledState(
                view,
                newState,
                animate = true
            )
        }
    }

    /**
     * Background and margins are reset first, because a recycled holder keeps those of the row it
     * last showed.
     */
    private fun applyBackground(holder: OptionViewHolder, position: Int) {
        holder.container.background = null
        (holder.container.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, 0, 0, 0)

        // For example, with groups VIDEO, VIDEO, AUDIO: position 0 is open at the bottom, position
        // 1 is closed at the bottom with a margin, and position 2 is closed on both sides with a
        // margin.
        if (isFirstInGroup(position)) { // Top one in a group, also maybe the whole group.
            if (isLastInGroup(position)) { // The only one in a group. Has a margin.

                // A single-row group is rounded at the top and bottom and gets the 50-pixel bottom
                // margin that separates groups.
                holder.container.background = ContextCompat.getDrawable(
                    holder.itemView.context,
                    R.drawable.list_item_top_closed_bottom_closed
                )

                (holder.container.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                    50
            } else { //First in group but not the only one.
                holder.container.background = ContextCompat.getDrawable(
                    holder.itemView.context,
                    R.drawable.list_item_top_closed_bottom_open
                )
            }
        } else { // Not the top one within the group.
            if (isLastInGroup(position)) { // The last one in a group but not the only one. Has a margin.
                holder.container.background = ContextCompat.getDrawable(
                    holder.itemView.context,
                    R.drawable.list_item_top_open_bottom_closed
                )
                (holder.container.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                    50
            } else { // Neither first nor last in its group.
                holder.container.background = ContextCompat.getDrawable(
                    holder.itemView.context,
                    R.drawable.list_item_top_open_bottom_open
                )
            }
        }

    }

    /**
     * Fades the view linearly over 500 ms to targetAlpha, then runs onAnimationEnd. withEndAction
     * does not run if the animation is cancelled.
     */
    private fun animateAlpha(
        item: View,
        targetAlpha: Float,
        onAnimationEnd: () -> Unit
    ) {
        item.animate().apply {
            interpolator = LinearInterpolator()
            duration = 500
            alpha(targetAlpha)
            withEndAction {
                onAnimationEnd()
            }
        }.start()
    }

    /**
     * Groups are found only by comparing neighbours, so the items of one group must be adjacent. A
     * group that appears in two separate runs is drawn as two blocks.
     */
    private fun isFirstInGroup(position: Int): Boolean {
        return if (position == 0) {
            true
        } else {
            optionItems[position - 1].optionsGroup != optionItems[position].optionsGroup
        }
    }

    private fun isLastInGroup(position: Int): Boolean {
        return if (position == itemCount - 1) {
            true
        } else {
            optionItems[position].optionsGroup != optionItems[position + 1].optionsGroup
        }
    }

    /**
     * Empties the set of views that updateDependentItems reaches. Views return to it only when
     * onBindViewHolder runs for them again.
     */
    fun clearBoundViews() {
        boundViews.clear()
    }
}
