/*
 * Sends messages to the Firebase Crashlytics log that goes with crash reports.
 */
package com.fenmeren.xboxStream.logging

import com.google.firebase.crashlytics.FirebaseCrashlytics

class Logger {
    companion object {
        fun log (msg: String) {
            FirebaseCrashlytics.getInstance().log(msg)
        }
    }
}
