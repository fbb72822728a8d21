// Stand-in for the screen recorder library's listener (not served here).
package com.hbisoft.hbrecorder

interface HBRecorderListener {
    fun HBRecorderOnComplete()
    fun HBRecorderOnError(errorCode: Int, reason: String?)
}
