/*
 * Receives each TextureEvent that TextureEventBus posts to its registered listeners.
 */
package com.fenmeren.xboxStream.utils.views.textureview

interface TextureListener {
    fun onTextureEvent(args: TextureEvent)
}
