/*
 * Marker interface that adds no members to DeviceConnection.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox

import com.fenmeren.xboxStream.control.DeviceConnection

interface XboxAdapter : DeviceConnection
