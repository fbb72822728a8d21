/*
 * Exception with a fixed message, used when XboxDeviceCache refuses a connect.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox

class TimeoutException : Exception() {
  override val message: String?
    get() = "Xbox blocked the stream: the device asks for 4 seconds between connections"
}
