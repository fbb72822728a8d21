/*
 * Chooses LogAdapter's row style: HEADLINE is underlined, SEGMENT plain.
 */
package com.fenmeren.xboxStream.log

enum class LogItemType {
    SEGMENT, HEADLINE
}
