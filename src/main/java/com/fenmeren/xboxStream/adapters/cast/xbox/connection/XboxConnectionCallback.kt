/*
 * Gives the connection coordinator its owner's UDP channel, response interpreter and Android
 * context, and receives each newly built session.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import android.content.Context
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.connection.UdpSocket

interface XboxConnectionCallback {
    fun onSessionCreated(session: Session)

    val channel: UdpSocket?

    val responseInterpreter: ResponseInterpreter?

    val context: Context?
}
