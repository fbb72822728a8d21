/*
 * Builds the settings entries for the on-screen Xbox One controller. Each entry is an OptionItem
 * tagged "xboxOne" in the CONTROLS group, with a localized title, an optional localized subtitle,
 * a shared-preference key and a default value. The show/hide entries are switches that default to
 * true. The four joystick radius entries are INT options whose defaults come from dimension
 * resources; getDimension returns pixels as a float, and toInt truncates them.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox

import android.content.Context
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.optionsmenu.OptionItem
import com.fenmeren.xboxStream.optionsmenu.OptionType
import com.fenmeren.xboxStream.optionsmenu.OptionsGroup

class XboxOptionsProvider {

    companion object {
        /**
         * The defaults are a switch that is on and depends on item id 5; no call here overrides
         * dependedOnItemId, so every option shares that dependency. A null subtitle skips the
         * resource lookup and stays null.
         */
        private fun createOption(context: Context, title: Int, subtitle: Int?, sharedPrefKey: String, type: OptionType = OptionType.SWITCH, defaultValue: Any = true, dependedOnItemId: Int? = 5): OptionItem {
            // The string arguments are resolved from the Context when this is called, so the texts
            // follow the current locale at that moment.
            return OptionItem(
                    "xboxOne",
                    context.getString(title), subtitle?.let { context.getString(it) }, OptionsGroup.CONTROLS, type, sharedPrefKey, defaultValue, dependedOnItemId = dependedOnItemId)
        }

        /**
         * Returns 13 entries in a fixed order: navigation, action, then the left joystick with its
         * two radii, the right joystick with its two radii, the two top shoulders, guide, start
         * and back. The element type is nullable, but every slot is filled. Both joysticks use the
         * same radius dimensions, so they start out the same size.
         */
        fun getXboxOneOptions(context: Context): Array<OptionItem?> {
            return arrayOf(
                    createOption(context, R.string.option_xbox_one_title_show_navigation_buttons, R.string.option_xbox_one_subtitle_show_navigation_buttons, "xbox_one_option_show_navigation_buttons"),
                    createOption(context, R.string.option_xbox_one_title_show_action_buttons, R.string.option_xbox_one_subtitle_show_action_buttons, "xbox_one_option_show_action_buttons"),
                    createOption(context, R.string.option_xbox_one_title_show_left_joystick, null, "xbox_one_option_show_left_joystick"),
                    createOption(context, R.string.option_xbox_one_title_overall_radius_left_joystick, R.string.option_xbox_one_subtitle_overall_radius_joystick, "xbox_one_left_joystick_overall_radius", OptionType.INT, context.resources.getDimension(R.dimen.control_analog_stick_radius).toInt()),
                    createOption(context, R.string.option_xbox_one_title_handle_radius_left_joystick, R.string.option_xbox_one_subtitle_handle_radius_joystick, "xbox_one_left_joystick_handle_radius",  OptionType.INT, context.resources.getDimension(R.dimen.control_analog_stick_handle_radius).toInt()),
                    createOption(context, R.string.option_xbox_one_title_show_right_joystick, null, "xbox_one_option_show_right_joystick"),
                    createOption(context, R.string.option_xbox_one_title_overall_radius_right_joystick, R.string.option_xbox_one_subtitle_overall_radius_joystick, "xbox_one_right_joystick_overall_radius", OptionType.INT, context.resources.getDimension(R.dimen.control_analog_stick_radius).toInt()),
                    createOption(context, R.string.option_xbox_one_title_handle_radius_right_joystick, R.string.option_xbox_one_subtitle_handle_radius_joystick, "xbox_one_right_joystick_handle_radius", OptionType.INT, context.resources.getDimension(R.dimen.control_analog_stick_handle_radius).toInt()),
                    createOption(context, R.string.option_xbox_one_title_show_top_left_shoulder, R.string.option_xbox_one_subtitle_show_top_left_shoulder, "xbox_one_option_show_top_left_shoulder"),
                    createOption(context, R.string.option_xbox_one_title_show_top_right_shoulder, R.string.option_xbox_one_subtitle_show_top_right_shoulder, "xbox_one_option_show_top_right_shoulder"),
                    createOption(context, R.string.option_xbox_one_title_show_guide_button, R.string.option_xbox_one_subtitle_show_guide_button, "xbox_one_option_show_guide_button"),
                    createOption(context, R.string.option_xbox_one_title_show_start_button, null, "xbox_one_option_show_start_button"),
                    createOption(context, R.string.option_xbox_one_title_show_back_button, null, "xbox_one_option_show_back_button"))
        }
    }
}
