/*
 * Builds user-facing dialog bundles from string and drawable resources through a companion
 * factory.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import android.content.Context
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.userinteraction.DescriptionItemImgMedia
import com.fenmeren.xboxStream.userinteraction.UserInteractionBundle

class XboxDialogs {
    companion object DialogFactory {

        /**
         * Uses identifier 1, together with a localized title, description and button label and a
         * road-block image, all read from the given context's resources.
         */
        fun createBlockedDeviceDialog(context: Context): UserInteractionBundle? {
            return UserInteractionBundle(
                identifier = 1,
                titleLabel = context.getString(R.string.xbox_blocked_device_title),
                explanationTopLabel = context.getString(R.string.xbox_blocked_device_description),
                imgMedia = DescriptionItemImgMedia(R.drawable.ic_road_block, 0.4f),
                btnText = context.getString(R.string.xbox_blocked_device_button)
            )
        }

    }
}
