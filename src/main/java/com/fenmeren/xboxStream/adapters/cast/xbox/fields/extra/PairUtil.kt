/*
 * Linear lookup that returns the second element of the first pair whose key matches, or null.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.fields.extra

fun Array<out Pair<String, *>>.findValue(key: String): Any? {
    for (p in this) {
        if (key == p.first) {
            return p.second
        }
    }
    return null
}
