/*
 * Persists the last used device as four separate preference keys and rebuilds them into a
 * LastUsedDevicePropsObj. getLastUsed also migrates the old adapter name in storage the first time
 * it reads it, so later reads find the new value directly.
 */
package com.fenmeren.xboxStream.storage

import com.fenmeren.xboxStream.App

class LastUsedDeviceStore {
    companion object {
        /**
         * Writes null to every string key and resets the search flag to false.
         */
        fun clearLastUsed() {
            App.sharedPrefs.putString("last_used_device_name", null)
            App.sharedPrefs.putString("last_used_adapter_name", null)
            App.sharedPrefs.putString("last_used_device_ip", null)
            App.sharedPrefs.putBool("must_look_for_last_device", false)
        }

        fun getLastUsed(): LastUsedDevicePropsObj {
            val deviceName = App.sharedPrefs.getString("last_used_device_name", null)
            var adapterName = App.sharedPrefs.getString("last_used_adapter_name", null)

            // Replace the old stored adapter name with the current one
            if (adapterName == "xbox") {
                App.sharedPrefs.putString(
                    "last_used_adapter_name",
                    "xboxOne"
                )
                // The local copy is updated as well, so this read returns the new name without
                // reading storage again.
                adapterName = "xboxOne"
            }

            val deviceIp = App.sharedPrefs.getString("last_used_device_ip", null)
            val mustLookForIt = App.sharedPrefs.getBool("must_look_for_last_device")
            return LastUsedDevicePropsObj(adapterName, deviceName, deviceIp, mustLookForIt)
        }

        /**
         * Each field is written as given, so a null field overwrites any earlier value with null.
         */
        fun saveLastUsed(lastUsedDevicePropsObj: LastUsedDevicePropsObj) {
            App.sharedPrefs.putString("last_used_device_name", lastUsedDevicePropsObj.deviceName)
            App.sharedPrefs.putString("last_used_device_ip", lastUsedDevicePropsObj.deviceIp)
            App.sharedPrefs.putString("last_used_adapter_name", lastUsedDevicePropsObj.adapterName)

            App.sharedPrefs.putBool("must_look_for_last_device", lastUsedDevicePropsObj.mustLookForIt)

        }
    }
}
