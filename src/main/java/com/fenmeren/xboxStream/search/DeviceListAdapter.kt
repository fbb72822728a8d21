package com.fenmeren.xboxStream.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.device.Device

//initializing the class, which is a recyclerView Adapter to bind data to the RecyclerView's
// individual items
class DeviceListAdapter(private val listener: DeviceClickListener) : RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>() {
    // Instantiate a list to store devices
    private val devices = ArrayList<Device>()
    // Method to add a new Device
    fun addDevice(device: Device) {
        // There is no duplicate check here; containsDevice is the check. notifyDataSetChanged
        // rebinds every row.
        devices.add(device)
        notifyDataSetChanged()
    }
    // Method to clear all Devices
    fun clearDevices() {
        val count = devices.size
        devices.clear()
        notifyDataSetChanged()
        notifyItemChanged(0,count)
    }
    // Method to check if the list of devices contains a device
    fun containsDevice(device: Device): Boolean {
        // Two devices match only when both name and ip are equal, so the same ip under another
        // name counts as a different device. The scan is linear in the list size.
        for (existing in devices) if (existing.name == device.name && existing.ip == device.ip) {
            return true
        }
        return false
    }

    //OnBindViewHolder() method is to bind data to the individual items in the RecyclerView. It
    // takes in two arguments: the DeviceViewHolder holder, which represents the item at the
    // given position, and an int position, which represents the position of the item in the list.
    // In this method, the name , IP , and an onClickListener are set for the item view in
    // the holder based on its position
    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.nameView.text = devices[position].name
        holder.ipView.text = devices[position].ip
        // The device is looked up when the row is clicked, using the position captured at bind
        // time.
        holder.container.setOnClickListener { listener.onDeviceClick(devices[position]) }
    }

    //OnCreateViewHolder() method, which is used to create the view holders for the
    // items in the RecyclerView
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_device, parent, false)
        return DeviceViewHolder(v)

    }
    //getItemCount() method, which is used to return the number of items in the list.
    override fun getItemCount(): Int {
        return devices.size
    }

    class DeviceViewHolder(deviceView: View) : RecyclerView.ViewHolder(deviceView) {
        val nameView: TextView = deviceView.findViewById(R.id.device_name_tv)
        val ipView: TextView = deviceView.findViewById(R.id.device_ip_tv)
        /**
         * The whole row is the click target set in onBindViewHolder.
         */
        val container: ViewGroup = deviceView.findViewById(R.id.papa_view)

    }
}
