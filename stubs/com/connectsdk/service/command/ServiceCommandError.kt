// Stand-in for the device discovery library's error (not served here): an exception whose message
// says what failed.
package com.connectsdk.service.command

class ServiceCommandError(message: String?) : Exception(message)
