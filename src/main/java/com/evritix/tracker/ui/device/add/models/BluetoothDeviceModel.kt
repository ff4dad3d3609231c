/*
 * Pairs a Bluetooth device with an IMEI and a name so the pair can be passed between Android
 * components as a Parcelable. writeToParcel and the parcel constructor must keep the same order:
 * device first, then IMEI. Models with the same device address are equal, so collections treat
 * them as duplicates.
 */
package com.evritix.tracker.ui.device.add.models

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable

class BluetoothDeviceModel : Parcelable {

    var bluetoothDevice: BluetoothDevice? = null
    var imei: String? = null
    var name: String? = null

    // The name is not written to the parcel, so it stays null here.
    constructor(parcel: Parcel) {
        bluetoothDevice = parcel.readParcelable(BluetoothDevice::class.java.classLoader)
        imei = parcel.readString()
    }

    constructor(bluetoothDevice: BluetoothDevice, imei: String, name: String) {
        this.bluetoothDevice = bluetoothDevice
        this.imei = imei
        this.name = name
    }

    override fun equals(other: Any?): Boolean {
        if (other is BluetoothDeviceModel){
            // Only the address decides equality; IMEI and name are ignored.
            if (this.bluetoothDevice!!.address == other.bluetoothDevice!!.address){
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        // Hashes the device address alone, as equals compares it, so equal models hash alike.
        return bluetoothDevice?.address.hashCode()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(bluetoothDevice, flags)
        parcel.writeString(imei)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this creator by the name CREATOR when rebuilding models from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<BluetoothDeviceModel> {
        override fun createFromParcel(parcel: Parcel): BluetoothDeviceModel {
            return BluetoothDeviceModel(parcel)
        }

        override fun newArray(size: Int): Array<BluetoothDeviceModel?> {
            return arrayOfNulls(size)
        }
    }
}
