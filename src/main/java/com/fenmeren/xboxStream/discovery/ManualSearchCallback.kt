/*
 * Receives the bundle that a manual search builds, so it can be shown as a dialog.
 */
package com.fenmeren.xboxStream.discovery

import com.fenmeren.xboxStream.userinteraction.UserInteractionBundle

interface ManualSearchCallback{

    fun onShowDialog(bundle: UserInteractionBundle)
}
