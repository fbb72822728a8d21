/*
 * Supplies a coroutine scope to audio decoding code; the scope may be null.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.audio.decoder

import kotlinx.coroutines.CoroutineScope

interface AudioCallback {
    fun getCoroutineScope(): CoroutineScope?
}
