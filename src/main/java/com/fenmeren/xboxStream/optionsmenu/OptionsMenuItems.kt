/*
 * Builds the option rows for the settings list and wraps reads and writes of App.sharedPrefs.
 * createStreamOptions returns six items: video, audio, record, external controller, and two
 * controls items. createGenericOptions returns three custom-controller items. Items are linked by
 * id: a BUTTON's dependedOnItemId names the SWITCH it depends on (2 on 5, and 3 and 4 on 1).
 * OptionsMenuActivity branches on ids 2 and 6. The get and set helpers take the same key strings
 * that the switches carry as sharedPrefKey.
 */
package com.fenmeren.xboxStream.optionsmenu

import android.content.Context
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.R

class OptionsMenuItems {
    companion object {

        fun createStreamOptions(context: Context) : Array<OptionItem> {
            // The video and audio switches set no defaultValue and no id, so OptionsMenuActivity
            // handles them through the generic sharedPrefKey path.
            val videoOpt = OptionItem(adapterName = context.getString(R.string.video),
                name = context.getString(R.string.option_title_stream_video),
                type = OptionType.SWITCH,
                sharedPrefKey = "allow_video_stream",
                optionsGroup = OptionsGroup.VIDEO)

            val audioOpt = OptionItem(adapterName = context.getString(R.string.audio),
                name = context.getString(R.string.option_title_stream_audio),
                type = OptionType.SWITCH,
                sharedPrefKey = "allow_audio_stream",
                optionsGroup = OptionsGroup.AUDIO)

            // Id 6 sends changes to this switch into OptionsMenuActivity's permission flow. That
            // flow also writes the allow_record key directly.
            val streamRecordBtnShowOption = OptionItem(adapterName = "Generic",
                name = context.getString(R.string.option_title_show_record_btn),
                type = OptionType.SWITCH,
                sharedPrefKey = "allow_record",
                defaultValue = false,
                optionsGroup = OptionsGroup.RECORD,
                id = 6)

            // Defaults to true, unlike the record switch, which defaults to false.
            val streamExternalControllerEnableOption = OptionItem(adapterName = "Generic",
                name = context.getString(R.string.option_title_external_controller_enable),
                subtitle = context.getString(R.string.option_subtitle_external_controller_enable),
                type = OptionType.SWITCH,
                sharedPrefKey = "use_external_controller",
                defaultValue = true,
                optionsGroup = OptionsGroup.EXTERNAL_CONTROLLER)

            // Id 5 is the item that the custom controller button names in dependedOnItemId.
            val streamControlsOption = OptionItem(adapterName = "Generic",
                name = context.getString(R.string.option_title_show_controls),
                type = OptionType.SWITCH,
                sharedPrefKey = "allow_controls",
                id = 5,
                optionsGroup = OptionsGroup.CONTROLS)

            // Sets no sharedPrefKey. Its clicks are routed by id 2 in
            // OptionsMenuActivity.onItemClicked, which opens the custom controller screen.
            val streamCustomControllerOption = OptionItem(adapterName = "Generic",
                name = context.getString(R.string.option_title_custom_controller),
                subtitle = context.getString(R.string.option_subtitle_custom_controller),
                type = OptionType.BUTTON,
                titleColor = R.color.clickableLink,
                dependedOnItemId = 5,
                id = 2,
                optionsGroup = OptionsGroup.CONTROLS
            )

            // The order here is not final, because OptionsMenuActivity re-sorts the items by
            // optionsGroup.
            return arrayOf(videoOpt, audioOpt, streamRecordBtnShowOption, streamExternalControllerEnableOption, streamControlsOption, streamCustomControllerOption)
        }

        /**
         * Returns a mutable ArrayList, not an array. None of ids 1, 3 and 4 is handled by
         * OptionsMenuActivity.onItemClicked.
         */
        fun createGenericOptions(context: Context): ArrayList<OptionItem> {
            val customControllerEnableOption = OptionItem(adapterName = "Generic",
                name = context.getString(R.string.option_title_custom_controller_enable),
                subtitle = context.getString(R.string.option_subtitle_custom_controller_enable),
                type = OptionType.SWITCH,
                sharedPrefKey = "use_custom_controller",
                defaultValue = false,
                id = 1,
                optionsGroup = OptionsGroup.CONTROLS)

            val customControllerBuildOption = OptionItem(adapterName = "Generic",
                name = context.getString(R.string.option_title_custom_controller_build),
                subtitle = context.getString(R.string.option_subtitle_custom_controller_build),
                type = OptionType.BUTTON,
                titleColor = R.color.clickableLink,
                dependedOnItemId = 1,
                id = 3,
                optionsGroup = OptionsGroup.CONTROLS)

            // Shares id 1 as its dependency with the build button and sets its subtitle explicitly
            // to null.
            val customControllerResetOption = OptionItem(adapterName = "Generic",
                name = context.getString(R.string.option_title_custom_controller_restore),
                subtitle = null,
                type = OptionType.BUTTON,
                titleColor = R.color.reset_custom_controller,
                dependedOnItemId = 1,
                id = 4,
                optionsGroup = OptionsGroup.CONTROLS)

            return arrayListOf(customControllerEnableOption, customControllerBuildOption, customControllerResetOption)
        }


        /**
         * Passes defaultValue straight through to App.sharedPrefs.getInt.
         */
        fun getIntOption(optionName: String, defaultValue: Int) : Int {
            return App.sharedPrefs.getInt(optionName, defaultValue)
        }

        /**
         * When no default is given, the option counts as on, so callers that want an unset key to
         * mean off must pass false.
         */
        fun getBoolOption(optionName: String, defaultValue: Boolean = true) : Boolean {
            return App.sharedPrefs.getBool(optionName, defaultValue)
        }

        fun setBoolOption(optionName: String, value: Boolean) {
            App.sharedPrefs.putBool(optionName, value)
        }
    }
}
