// Stand-in for the device discovery library's service type DIALService (not served here): only a
// class that is passed to DiscoveryManager.registerDeviceService; the SSDP search is the same for
// every service.
package com.connectsdk.service

class DIALService
