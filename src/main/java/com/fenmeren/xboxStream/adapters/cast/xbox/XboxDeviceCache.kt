/*
 * Keeps Xbox connection state in shared preferences: saved session credentials and a request
 * backoff for one console. getStoredXboxCredentials rebuilds a Session only when a stored
 * certificate expiry exists, has not passed, and the device name and IP match the last saved ones.
 * saveLastIdentifiedIp sets which IP the backoff applies to, backoffRequests pushes its next
 * allowed time forward, and isRequestAllowed checks that time.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox

import com.fenmeren.xboxStream.App
import com.fenmeren.xboxStream.adapters.cast.xbox.auth.Session

class XboxDeviceCache {
    companion object {
        /**
         * True only when ip equals the IP last saved by saveLastIdentifiedIp.
         */
        private fun isLastIdentifiedXbox(ip: String) = App.sharedPrefs.getString("last_identified_xbox_ip", "") == ip

        fun getStoredXboxCredentials(deviceName: String, deviceIp: String): Session? {
            // A value of -1 means no expiry was ever saved, and the method then returns null.
            val certExpirationDate = App.sharedPrefs.getLong("xbox_cert_exp_date", -1)

            if (certExpirationDate != -1L) {
                // An expired certificate gives an empty Session() rather than null, while a valid
                // certificate for another device gives null.
                return if (certExpirationDate >= System.currentTimeMillis()) {
                    if (deviceName == App.sharedPrefs.getString("xbox_last_device_name") && deviceIp == App.sharedPrefs.getString("xbox_last_device_ip")) {

                        val secret= App.sharedPrefs.getObject("xbox_secret", ByteArray::class.java)
                        val liveId=App.sharedPrefs.getString("xbox_live_id")
                        val publicKey=App.sharedPrefs.getObject("xbox_public_key", ByteArray::class.java)

                        // If any one of the three stored values is missing, no partial Session is
                        // built.
                        if(secret!=null&&liveId!=null&&publicKey!=null){
                            Session(secret,publicKey,liveId)
                        }else null

                    } else null
                } else {
                    Session()
                }
            }
            return null
        }

        fun isRequestAllowed(ip: String): Boolean {
            if (isLastIdentifiedXbox(ip)) {
                // The default of 0 lets a request through when no backoff has been saved.
                return System.currentTimeMillis() > App.sharedPrefs.getLong("next_legal_xbox_request_millis", 0)
            }
            // IPs other than the last identified one are never throttled.
            return true
        }

        fun saveLastIdentifiedIp(ip: String) {
            App.sharedPrefs.putString("last_identified_xbox_ip", ip)
        }

        fun backoffRequests(ip: String, e: Exception?) {
            // Timeouts do not trigger backoff, and neither does an IP other than the last
            // identified one.
            if (isLastIdentifiedXbox(ip) && e !is TimeoutException) {
                // Blocks requests for 4000 ms: if now is 10000, isRequestAllowed returns false
                // until the clock passes 14000.
                val nextLegalRequestMillis = System.currentTimeMillis() + (1000 + 3000)
                App.sharedPrefs.putLong("next_legal_xbox_request_millis", nextLegalRequestMillis)
            }
        }
    }
}
