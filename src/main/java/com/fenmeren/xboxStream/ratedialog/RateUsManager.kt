/*
 * Decides whether to show the rating prompt and also serves as the prompt's callback.
 * showIfEligible checks an in-memory flag, a stored rated flag and the startup-count interval,
 * then opens RateUsDialog with itself as the callback. Rating stores the flag, so later checks
 * stop.
 */
package com.fenmeren.xboxStream.ratedialog

import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.utils.ShareHelper

class RateUsManager {

    companion object: RateUsCallback {
        private var shownThisSession: Boolean = false

        val isShown: Boolean
            get() = shownThisSession

        fun setShown(value: Boolean) {
            shownThisSession = value
        }

        override fun onRateClicked(context: Context, rateUsDialog: RateUsDialog) {
            rateUsDialog.dismiss()
            App.sharedPrefs.putBool("rate_us_user_rated", true)
            ShareHelper.openPlayStore(context)
        }

        override fun onLaterClicked(rateUsDialog: RateUsDialog) {
            rateUsDialog.dismiss()
        }

        fun showIfEligible(activity: AppCompatActivity) {
            if (!isShown && !hasUserRated() && shouldShowRateUs()) {
                // The flag is set before showing, so any later call in the same process skips the
                // dialog whichever button is pressed.
                setShown(true)
                RateUsDialog(activity, this).show()
            }
        }

        // Shown only on every n-th app start, n coming from remote config
        private fun shouldShowRateUs(): Boolean {
            // Example: with an interval of 3, counts 3 and 6 give remainder 0 and show the dialog,
            // while 4 does not.
            return App.sharedPrefs.getInt("app_startup_count") %
                    FirebaseRemoteConfig.getInstance().getLong("rate_us_dialog_pop_every_app_start_interval").toInt() == 0
        }

        private fun hasUserRated(): Boolean {
            return App.sharedPrefs.getBool("rate_us_user_rated", false)
        }
    }
}
