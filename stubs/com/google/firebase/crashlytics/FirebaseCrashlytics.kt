// Stand-in for the crash-reporting service (not served here): prints the logged messages, so
// Logger works without the service.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    fun log(msg: String) {
        println("crashlog: $msg")
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
