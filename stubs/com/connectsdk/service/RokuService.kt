// Stand-in for the device discovery library's service type RokuService (not served here): only a
// class that is passed to DiscoveryManager.registerDeviceService; the SSDP search is the same for
// every service.
package com.connectsdk.service

class RokuService
