/*
 * Two-valued enum naming the touch moments ON_TOUCHING_DOWN and ON_RELEASE.
 */
package com.fenmeren.xboxStream.draggableviews

enum class DragTrigger {
    ON_TOUCHING_DOWN,
    ON_RELEASE
}
