/*
 * Holds the outcome of a connection step: session, next request bytes or failure, each defaulting
 * to null.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection

import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session
import com.fenmeren.xboxStream.search.ConnectionException

data class XboxConnectionResult(val xboxObj: Session? = null, val nextReq: ByteArray? = null, val exception: ConnectionException? = null)
