/*
 * Holds the app's capability list in a companion object and answers feature queries against it.
 * applyToOptions fills the list from a "|"-separated string resource and must run before any
 * query, because the list is lateinit and reading it earlier throws. It then copies the results
 * into option flags, so the options menu follows the resource.
 */
package com.fenmeren.xboxStream.capability

import android.content.Context
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.optionsmenu.OptionsMenuItems

class AppCapabilities {

    companion object CapabilityQueries {

        private lateinit var appCapabilities: ArrayList<Capability>

        fun getCapabilities(): ArrayList<Capability> = appCapabilities

        fun hasVideo() = getCapabilities().contains(Capability.VIDEO)

        fun hasAudio() = getCapabilities().contains(Capability.AUDIO)

        fun hasController() = getCapabilities().contains(Capability.CONTROLLER)

        fun hasExternalController() = getCapabilities().contains(Capability.EXTERNAL_CONTROLLER)

        /**
         * Reads the capabilities resource ("|"-separated), stores them and
         * sets the option flags to match.
         */

        fun applyToOptions(context: Context) {
            val capStrings = context.getString(R.string.capabilities).split("|")
            // Unknown names are dropped, so "video_stream|foo" yields only VIDEO.
            setCapabilities(Capability.parseList(capStrings))

            /** Set option flags from current capabilities */
            OptionsMenuItems.setBoolOption("allow_video_stream", hasVideo())
            // Recording has no capability of its own and follows video.
            OptionsMenuItems.setBoolOption("allow_record", hasVideo())
            OptionsMenuItems.setBoolOption("allow_audio_stream", hasAudio())
            OptionsMenuItems.setBoolOption("allow_controls", hasController())
            OptionsMenuItems.setBoolOption("use_external_controller", hasExternalController())
        }

        fun setCapabilities(v: ArrayList<Capability>) {
            appCapabilities = v
        }

        /**
         * The external controller entry is not checked here.
         */
        fun isControllerOnly() = hasController() && !hasAudio() && !hasVideo()
    }
}
