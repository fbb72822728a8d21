/*
 * Saved view props: arrangeView matches id to view.id, then applies x, y, width, height.
 */
package com.fenmeren.xboxStream.draggableviews

import java.io.Serializable

data class ViewPropsBundle(val id: Int, val width: Int, val height: Int,
                           val x: Int, val y: Int) : Serializable
