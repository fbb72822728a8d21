/*
 * Declares the contract a device adapter meets: it builds its view, help and menu items, holds the
 * device name, address and connection state, takes the listeners and callbacks it reports to, and
 * can stop an attempt or disconnect. It extends InteractionCallback and gives empty defaults for
 * onShow, onDismiss, onSubmit and onCancel, so an implementation overrides only the ones it needs.
 */
package com.fenmeren.xboxStream.control

import android.content.Context
import android.view.View
import com.fenmeren.xboxStream.callback.DeviceCallback
import com.fenmeren.xboxStream.customcontrollermenu.ControllerProps
import com.fenmeren.xboxStream.device.Device
import com.fenmeren.xboxStream.help.HelpItem
import com.fenmeren.xboxStream.ui.ConnectionListener
import com.fenmeren.xboxStream.ui.StreamListener
import com.fenmeren.xboxStream.optionsmenu.OptionItem
import com.fenmeren.xboxStream.userinteraction.InteractionCallback

interface DeviceController : InteractionCallback {

    fun createView(context: Context): View?
    fun canConnectManually(): Boolean
    fun setDevice(dev: Device)
    fun createControllerHelp(context: Context): HelpItem?
    fun createConnectionHelp(context: Context): Array<HelpItem?>?
    fun createMenuItems(context: Context): Array<OptionItem?>?
    val controllerMenu: ControllerProps?
    fun resolveDevice(dev: Device): Device? = dev
    val adapterName: String
    val hint: String?
    val backgroundResource: Int
    val title: String?

    fun setDeviceName(deviceName: String?)
    fun setDeviceAddress(address: String?)
    fun setConnected(connected: Boolean)
    fun setStreamListener(listener: StreamListener?)
    fun setConnectionListener(connectionListener: ConnectionListener?)
    fun setDeviceCallback(callback: DeviceCallback?)
    /**
     * The connection watcher, told when the device disconnects or its status changes.
     */
    fun setStatusListener(listener: com.fenmeren.xboxStream.connectionmaintainer.ConnectionListener?)
    /**
     * Stops the current connection attempt.
     */
    fun stopConnectionAttempt()
    fun onEnteredBackground()
    /**
     * onInit and onClose default to doing nothing.
     */
    fun onInit(){}
    override fun onShow(){}
    fun onClose(){}
    override fun onDismiss(){}
    /**
     * Returns the controller to idle: not connected, and both the device name and address
     * cleared by passing null.
     */
    fun reset(){
            setConnected(false)
            setDeviceName(null)
            setDeviceAddress(null)
    }
    override fun onSubmit(id: Int?, value: String?, type : Int?) {}
    override fun onCancel() {}
    val timeoutMillis: Long
    fun reportStatus()
    fun disconnect()
}
