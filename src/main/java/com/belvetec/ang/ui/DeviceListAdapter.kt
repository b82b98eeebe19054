/*
 * Binds the device list to rows showing each device's name and update time. Whether a row is this
 * device decides if its delete button shows and if a tap on it does anything. Taps on other rows
 * do nothing, and a delete tap passes the row's item to onDelete.
 */
package com.belvetec.ang.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R

/**
 * Rows of the account's devices. The row whose device_id equals [localDeviceId] (this device's MD5)
 * is marked as this device: it has no delete button, and its taps go to [onLocalDeviceClick].
 */
class DeviceListAdapter(
    private val items: List<DeviceListActivity.DeviceItem>,
    private val localDeviceId: String,
    private val onDelete: (DeviceListActivity.DeviceItem) -> Unit,
    private val onLocalDeviceClick: () -> Unit
) : RecyclerView.Adapter<DeviceListAdapter.Vh>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Vh {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
        return Vh(view)
    }

    override fun onBindViewHolder(holder: Vh, position: Int) {
        val item = items[position]
        // A blank localDeviceId marks no row, so rows with a blank device_id are never taken for
        // this device.
        val isLocal = localDeviceId.isNotBlank() && item.deviceId == localDeviceId
        holder.name.text = item.deviceName
        holder.meta.text = item.updatedAt
        holder.localTag.isVisible = isLocal
        holder.delete.isVisible = !isLocal
        // Set even when the button is hidden; a hidden view gets no taps.
        holder.delete.setOnClickListener { onDelete(item) }
        // Listeners are reset on every bind so that a recycled row never keeps another row's
        // behaviour.
        holder.itemView.setOnClickListener { if (isLocal) onLocalDeviceClick() }
    }

    override fun getItemCount(): Int = items.size

    class Vh(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tvDeviceName)
        val meta: TextView = itemView.findViewById(R.id.tvDeviceMeta)
        val localTag: View = itemView.findViewById(R.id.tvLocalDevice)
        val delete: View = itemView.findViewById(R.id.btnDeleteDevice)
    }
}
