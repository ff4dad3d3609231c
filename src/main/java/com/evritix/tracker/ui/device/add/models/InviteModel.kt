/*
 * Groups a device ID, email, name and device name for one invite.
 */
package com.evritix.tracker.ui.device.add.models

class InviteModel(var deviceId: String?, var email: String?, var name: String?, val deviceName: String?){
}
