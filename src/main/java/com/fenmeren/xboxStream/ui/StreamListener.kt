package com.fenmeren.xboxStream.ui

import com.fenmeren.xboxStream.search.ConnectionException

interface StreamListener : ContextHolder {
    fun onMessage(message: String)
    fun onStart()
    fun onStop()
    /**
     * Takes a nullable exception, so null can be passed when there is no error to report.
     */
    fun onSearchResult(result: ConnectionException?)
    fun onStatus(status: String)
}
