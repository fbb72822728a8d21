/*
 * Last used device fields as persisted; all optional, search flag off.
 */
package com.fenmeren.xboxStream.storage

data class LastUsedDevicePropsObj(
    val adapterName:String? = null,
    val deviceName:String? = null,
    val deviceIp:String? = null,
    val mustLookForIt:Boolean = false
)
