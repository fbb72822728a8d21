/*
 * A plain device record that pairs a display name with an IP string.
 */
package com.fenmeren.xboxStream.device

open class Device(val name: String, val ip: String)
