/*
 * Mutable holder for a token, unique id and platform; toString prints only the token.
 */
package com.evritix.tracker.ui.tracker.login.models

class FcmModel(
        var fcmToken: String?, var uniqueId: String?,
        var platform: String?
) {
    override fun toString(): String {
        return "FcmModel{" +
                "fcmToken='" + fcmToken + '\'' +
                '}'
    }
}
