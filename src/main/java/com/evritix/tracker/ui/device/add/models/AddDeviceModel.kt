/*
 * Carries a new device's name, IMEI, coordinates, image URL, type and colour.
 */
package com.evritix.tracker.ui.device.add.models

class AddDeviceModel(var name:String?, var imei: String?, var lattitude: Double, var longitude: Double
                     ,var imgUrl:String?,var deviceType:String?,var deviceColor:String?){

}
