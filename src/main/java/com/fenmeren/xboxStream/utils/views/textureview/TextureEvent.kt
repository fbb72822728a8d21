package com.fenmeren.xboxStream.utils.views.textureview

import android.graphics.SurfaceTexture

/**
 * A change of the texture the video is drawn on: type 1 a new texture (the decoder restarts on
 * it), 2 the same texture again (only attached), 3 the texture is gone (the decoder stops).
 */
class TextureEvent(val type: Int, val surfaceTexture: SurfaceTexture)
