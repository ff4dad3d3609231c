/*
 * signalStrength is Int here, unlike the String in SafeZoneResponseModel's nested WifiListBean.
 */
package com.evritix.tracker.ui.device.info.models

class WifiListBean(var macAddress: String?, var name: String?, var signalStrength: Int?)
