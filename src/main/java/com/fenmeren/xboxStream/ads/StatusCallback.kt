/*
 * Reports a status change as an integer code and an optional message.
 */
package com.fenmeren.xboxStream.ads

interface StatusCallback {
    fun onStatusChanged(code: Int, msg: String?)
}
