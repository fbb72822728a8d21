/*
 * Builds the dialog that asks the user to type a device IP, and hands it to a callback for
 * display. The adapter must allow manual connection. The bundle gets a prompt built from two
 * translated parts around the adapter name, plus a submit label. When the adapter offers a hint,
 * the bundle also gets a label asking the user to watch and a video made from that hint.
 */
package com.fenmeren.xboxStream.discovery

import android.content.Context
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.control.DeviceController
import com.fenmeren.xboxStream.userinteraction.DescriptionItemVideoMedia
import com.fenmeren.xboxStream.userinteraction.UserInteractionBundle

class ManualSearchDialog {

    companion object {
        fun show(
            callback: ManualSearchCallback,
            firstAdapter: DeviceController,
            context: Context
        ) {
            // An adapter that can't connect manually throws here, and the callback is never
            // called.
            if (!firstAdapter.canConnectManually()) {
                throw Exception("What am I doing here if the device can't connect manually??")
            }
            // The adapter name is placed between the two translated prompt parts.
            val adapterName = firstAdapter.adapterName
            val data = UserInteractionBundle(
                910,
                "Find Device Manually",
                null,
                0,
                "IP",
                context.getString(R.string.type_your_ip_part_1)+" "+adapterName+" ip "+context.getString(R.string.type_your_ip_part_2),
                null,
                null,
                context.getString(R.string.submit),
                true
            )
            val hint = firstAdapter.hint
            // Without a hint, the bundle's explanation label and video are left as constructed.
            if (hint != null) {
                data.explanationTopLabel = context.getString(R.string.watch_to_understand)
                data.videoMedia = DescriptionItemVideoMedia(hint, 1f, 1.5f)
            }
            callback.onShowDialog(data)
        }
    }
}
