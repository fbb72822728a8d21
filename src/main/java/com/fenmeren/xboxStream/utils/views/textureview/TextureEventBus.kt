package com.fenmeren.xboxStream.utils.views.textureview

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands texture events from the screen that owns the TextureView to the registered listeners.
 */
class TextureEventBus private constructor() {
    private val listeners = CopyOnWriteArrayList<TextureListener>()

    fun register(listener: TextureListener) {
        listeners.add(listener)
    }

    fun post(event: TextureEvent) {
        listeners.forEach { it.onTextureEvent(event) }
    }

    companion object {
        private val instance = TextureEventBus()

        @JvmStatic
        fun getInstance(): TextureEventBus = instance
    }
}
