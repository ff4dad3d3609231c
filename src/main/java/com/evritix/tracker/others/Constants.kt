/*
 * Holds fixed strings shared across the app: API and web page addresses, a media folder path, an
 * image file name, and hex colour strings named for zone and offline states. SSO_LOGIN and
 * CHANGE_PASSWORD are built from SERVER_URL when the object first loads, so they follow the
 * tracker.server property.
 */
package com.evritix.tracker.others

object Constants {
    const val PRODUCTION_URL = "https://api.sample-service.example/"
    const val APP_MEDIA_FOLDER = "/sample/nomedia"
    const val HELP = "https://www.sample-site.example/usermanual3457328/"
    const val FAQ = "https://www.sample-site.example/faq3967643/"
    const val TERMS = "https://www.sample-site.example/apptc/"
    const val PRIVACY = "https://www.sample-site.example/appprivacypolicy/"
    const val PAGE_URL = "https://www.sample-site.example/"
    const val BASE_URL = "https://api.sample-service.example/"
    /**
     * The API server that every call goes to: BASE_URL, unless the JVM system property
     * "tracker.server" names another.
     */
    @JvmField val SERVER_URL: String = System.getProperty("tracker.server") ?: BASE_URL
    /**
     * No separator is added, so a tracker.server value without a trailing slash would join
     * straight onto auth.
     */
    val SSO_LOGIN = SERVER_URL + "auth/code"
    val CHANGE_PASSWORD = SERVER_URL + "auth/forgot-password"
    const val DEVICE = "IMG_Device.jpeg"
    const val INSAFEZONE_MARKER = "#00c081"
    const val OUTSAFEZONE_MARKER = "#c54b57"
    const val NOSAFEZONE_MARKER = "#ff9f37"
    const val OFFLINE_MARKER = "#757679"

    /**
     * Pairs a message with one passwordStatus; both fields stay mutable.
     */
    class PasswordCheck(var msg: String, var status: passwordStatus)
    enum class passwordStatus {
        ERROR_NO_DIGITS,ERROR_NO_LOWERCASE,ERROR_NO_UPPERCASE,ERROR_NO_SPECIAL_CHARACTER,ERROR_SPACE,ERROR_MINIMUM_CHARACTERS,SUCCESS
    }
}
