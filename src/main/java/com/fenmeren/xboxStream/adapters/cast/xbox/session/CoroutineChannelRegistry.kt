/*
 * Extends the channel registry with a coroutine scope for launching channel work.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.session

import kotlinx.coroutines.CoroutineScope

interface CoroutineChannelRegistry : ChannelRegistry{

    val scope: CoroutineScope
}
