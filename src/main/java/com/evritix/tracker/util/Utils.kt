/*
 * Central helpers for a device-tracking app: building the Retrofit API client, drawing custom map
 * markers, converting date strings, reading and writing keys in the default SharedPreferences,
 * checking user input, and choosing battery-based colors, icons and options. addCustomMarker fills
 * an inflated marker layout through setBatteryText, setMarkerNotification and setMarkerColor, then
 * draws it into a bitmap only after Glide hands back the icon. getMarkerColor and setBatteryText
 * share one status test that ends in getDateDifference and getDateDiff, which compare a UTC
 * timestamp with the current time. The preference methods all use the same default
 * SharedPreferences store, and setLogout clears that whole store but keeps a few keys for
 * remembered users.
 */
package com.evritix.tracker.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.PreferenceManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evritix.tracker.R
import com.evritix.tracker.network.APIService
import com.evritix.tracker.others.Constants
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import de.hdodenhof.circleimageview.CircleImageView

import java.math.BigDecimal
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Utils {
    /**
     * Mutable shared formatter with the same pattern that getCurrentDate and getDialogDifference
     * build for themselves on each call.
     */
    var DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("en"))
    /**
     * The getter builds a new four-element array on every access, in step order from step_1 to
     * step_4.
     */
    val introList: IntArray
        get() {
            val resourceArray = IntArray(4)
            resourceArray[0] = R.mipmap.step_1
            resourceArray[1] = R.mipmap.step_2
            resourceArray[2] = R.mipmap.step_3
            resourceArray[3] = R.mipmap.step_4
            return resourceArray
        }

    /**
     * Builds a new Gson, OkHttpClient and Retrofit on every call and caches none of them, so each
     * caller gets its own client. Read timeout is 150 seconds and connect timeout is 40 seconds.
     */
    fun RestClient(): APIService { //*********** retrofit setup start *************//
        val gson: Gson = GsonBuilder().setLenient().registerTypeAdapter(Date::class.java, DateDeserializer()).create()
        val client: OkHttpClient = OkHttpClient.Builder()
            .readTimeout(150, TimeUnit.SECONDS)
            .connectTimeout(40, TimeUnit.SECONDS)
            .addInterceptor { chain -> chain.proceed(chain.request()) }
            .build()
        // Retrofit tries converter factories in the order they were added, so the Gson factory
        // gets the first chance at request and response bodies.
        val retrofit: Retrofit = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addConverterFactory(DateSerializer())
            .baseUrl(Constants.SERVER_URL)
            .client(client)
            .build()
        return retrofit.create(APIService::class.java)
    }

    /**
     * Inflates the marker layout, fills in battery text, badge and colors, and sizes a bitmap from
     * the measured view. The icon is then loaded asynchronously, and only the Glide callback draws
     * the view into the bitmap and adds the marker. Each completed load adds a new marker, so
     * calling this twice for one device puts two markers on the map. Both powerStatus and
     * notificationCount must be non-null, because the code applies !! to each.
     */
    fun addCustomMarker(
        context: Context,
        mMap: GoogleMap,
        color: String,
        url: String?,
        title: String,
        latlng: LatLng,
        bat: String?,
        powerStatus: Boolean?,
        updatedAt: String?,
        notificationCount: Int?
    ) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val marker: View = inflater.inflate(R.layout.item_marker, null)
        val bgIv = marker.findViewById<AppCompatImageView>(R.id.bg_iv_marker)
        val batTv = marker.findViewById<TextView>(R.id.tv_battery)
        val bgBatIv = marker.findViewById<RelativeLayout>(R.id.bg_iv_bat)
        val iconIv = marker.findViewById<CircleImageView>(R.id.icon_iv_marker)
        val badgeCount = marker.findViewById<AppCompatTextView>(R.id.markerBadgeCount)
        val badgeBg = marker.findViewById<AppCompatImageView>(R.id.markerBadgeBg)
        val badgeLayout = marker.findViewById<RelativeLayout>(R.id.markerBadgeLayout)
        iconIv.visibility = View.VISIBLE
        batTv.text = setBatteryText(bat, powerStatus, updatedAt)
        // notificationCount!! throws NullPointerException when the count is null.
        setMarkerNotification(notificationCount!!, badgeLayout, badgeCount)
        setMarkerColor(color, bgIv, badgeBg, bgBatIv)
        // An UNSPECIFIED spec lets the view take its natural wrap size. layout() then places the
        // children, which draw() needs later.
        marker.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        marker.layout(0, 0, marker.measuredWidth, marker.measuredHeight)
        marker.buildDrawingCache()
        // ARGB_4444 stores 4 bits per channel, which uses half the memory of ARGB_8888 but gives
        // lower color depth.
        val returnedBitmap = Bitmap.createBitmap(
            marker.measuredWidth,
            marker.measuredHeight, Bitmap.Config.ARGB_4444
        )
        // The callbacks below capture this canvas, so the bitmap stays empty until an icon
        // arrives.
        val canvas = Canvas(returnedBitmap)
        // Hidden before either Glide callback can fire, even at once from the memory cache, so the
        // battery background is never drawn into the bitmap.
        bgBatIv.visibility = View.GONE
        if (urlValidator(url)) {
            Glide.with(context).load(url)
                .apply(RequestOptions.circleCropTransform())
                .into(
                    object : CustomTarget<Drawable>() {
                        // draws the loaded icon into the marker view and places it on the map
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            iconIv.setImageDrawable(resource)
                            // The image must be set before draw() so that the icon is part of the
                            // bitmap given to the map.
                            marker.draw(canvas)
                            mMap.addMarker(
                                MarkerOptions()
                                    .position(latlng)
                                    .title(title)
                                    .icon(BitmapDescriptorFactory.fromBitmap(returnedBitmap))
                            )
                        }

                        // Nothing needs releasing here, because the marker already holds its own
                        // bitmap. Only onResourceReady adds a marker, so if the load never
                        // completes, the map gets no marker.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    }
                )
        } else {
            Glide.with(context).load(R.drawable.ic_tracker_pet)
                .apply(RequestOptions.circleCropTransform())
                .into(
                    object : CustomTarget<Drawable>() {
                        // draws the default pet icon into the marker view and places it on the map
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            iconIv.setImageDrawable(resource)
                            marker.draw(canvas)
                            mMap.addMarker(
                                MarkerOptions()
                                    .position(latlng)
                                    .title(title)
                                    .icon(BitmapDescriptorFactory.fromBitmap(returnedBitmap))
                            )
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    }
                )
        }
    }

    /**
     * Reads a UTC timestamp with milliseconds and a literal Z, then writes it in the device's time
     * zone as month abbreviation, day and year, two spaces, and 12-hour time with AM/PM. Returns
     * "NA" for null or for text that does not parse. Other exceptions are not caught.
     */
    fun convertAlertTime(dateFormate: String?): String {
        var converted_date = "NA"
        if (dateFormate == null) {
            return "NA"
        }
        try {
            val apiDf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale("en"))
            apiDf.timeZone = TimeZone.getTimeZone("UTC")
            val date = apiDf.parse(dateFormate!!)
            val df = SimpleDateFormat("MMM-dd-yyyy  hh:mm:ss a", Locale("en"))
            converted_date = df.format(date!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return converted_date
    }

    /**
     * Expects an English month abbreviation in the input, for example "yyyy-Jan-dd". No time zone
     * is set on either formatter, so the text is read and written in the device's zone. Returns
     * "NA" for null or unparseable input.
     */
    fun convertDate(dateFormate: String?): String {
        var converted_date = "NA"
        if (dateFormate == null) {
            return "NA"
        }
        try {
            val apiDf = SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale("en"))
            val date = apiDf.parse(dateFormate!!)
            val df = SimpleDateFormat("dd MMM yyyy  hh:mm:ss a", Locale("en"))
            converted_date = df.format(date!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return converted_date
    }

    /**
     * Same UTC parsing as convertAlertTime, but keeps only month, day and year in the device's
     * zone.
     */
    fun convertDeviceDate(dateFormate: String?): String {
        var converted_date = "NA"
        if (dateFormate == null) {
            return "NA"
        }
        try {
            val apiDf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale("en"))
            apiDf.timeZone = TimeZone.getTimeZone("UTC")
            val date = apiDf.parse(dateFormate!!)
            val df = SimpleDateFormat("MMM-dd-yyyy", Locale("en"))
            converted_date = df.format(date!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return converted_date
    }

    /**
     * Same UTC parsing, but keeps only the local 12-hour time, for example "02:30 PM".
     */
    fun convertDeviceTime(dateFormate: String?): String {
        var converted_date = "NA"
        if (dateFormate == null) {
            return "NA"
        }
        try {
            val apiDf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale("en"))
            apiDf.timeZone = TimeZone.getTimeZone("UTC")
            val date = apiDf.parse(dateFormate!!)
            val df = SimpleDateFormat("hh:mm a", Locale("en"))
            converted_date = df.format(date!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return converted_date
    }

    /**
     * weight must be a plain integer string, so "70.5" throws NumberFormatException. Example: 70 ×
     * 2.204623 = 154.32361, which round() turns into "154" and then 154. Zero or negative weights
     * give 0.
     */
    fun convertKgToPound(weight: String): Int {
        val num: Int
        val i = weight.toInt()
        num = if (i > 0) {
            round((i * 2.204623).toFloat(), 0).toInt()
        } else {
            0
        }
        return num
    }

    /**
     * Example: 154 / 2.204623 ≈ 69.85, which round() turns into "70". Zero or negative input gives
     * "0".
     */
    fun convertPoundToKg(weight: String): String {
        val num: Int
        val i = weight.toInt()
        num = if (i > 0) {
            round((i / 2.204623).toFloat(), 0).toInt()
        } else {
            0
        }
        return Integer.toString(num)
    }

    /**
     * Integer division truncates, so 3599 gives "59 Minutes", while 3600 and 7199 both give "1
     * Hour". Values of 1 or less, including 0 and negatives, take the singular form.
     */
    fun convertTime(seconds: Int): String {
        return if (seconds > 59) {
            val i = seconds / 60
            if (i > 59) {
                val j = i / 60
                if (j > 1) j.toString() + " Hours" else j.toString() + " Hour"
            } else {
                if (i > 1) "$i Minutes" else "$i Minute"
            }
        } else {
            if (seconds > 1) "$seconds seconds" else "$seconds second"
        }
    }

    /**
     * Converts 24-hour "HH:mm" text to 12-hour form, so "14:30" becomes "02:30 PM".
     * SimpleDateFormat is lenient by default, so "25:00" rolls over to "01:00 AM". Any exception
     * gives "NA".
     */
    fun formatTime(dateFormate: String): String {
        return try {
            val apiDf = SimpleDateFormat("HH:mm", Locale("en"))
            val date = apiDf.parse(dateFormate)
            val df = SimpleDateFormat("hh:mm a", Locale("en"))
            df.format(date!!)
        } catch (e: Exception) {
            "NA"
        }
    }

    /**
     * Current time in the device's time zone, using a 24-hour clock.
     */
    fun getCurrentDate(): String {
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("en"))
        return df.format(Date())
    }
    val currentTDate: String
        get() {
            // The literal 'Z' marks UTC, so the time is written in UTC.
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale("en"))
            df.timeZone = TimeZone.getTimeZone("UTC")
            return df.format(Date())
        }

    fun getDate(before: Int): String {
        val calendar = Calendar.getInstance()
        // before is a day count subtracted from today, so 1 gives yesterday's full weekday name.
        calendar.add(Calendar.DAY_OF_YEAR, -before)
        val yesterday = calendar.time
        val dateFormat = SimpleDateFormat("EEEE", Locale("en"))
        return dateFormat.format(yesterday)
    }

    /**
     * Positive when date2 is later than date1. TimeUnit.convert truncates, so a gap of 47 h 59 min
     * counts as 47 hours.
     */
    fun getDateDiff(date1: Date, date2: Date, timeUnit: TimeUnit): Long {
        val diffInMillis = date2.time - date1.time
        return timeUnit.convert(diffInMillis, TimeUnit.MILLISECONDS)
    }

    /**
     * True when updatedAt, read as UTC, is at most 48 whole hours before now. Timestamps in the
     * future give a negative difference and also pass. Example: 48 h 59 min ago truncates to 48,
     * which is true, while 49 h ago is false. date!! throws NullPointerException on null, and only
     * ParseException is caught.
     */
    fun getDateDifference(date: String?): Boolean {
        val apiDf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale("en"))
        apiDf.timeZone = TimeZone.getTimeZone("UTC")
        try {
            val offlineDate = apiDf.parse(date!!)
            val currentDate = Date()
            val differenceTime = getDateDiff(offlineDate!!, currentDate, TimeUnit.HOURS)
            if (differenceTime <= 48) {
                return true
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Returns "NA" for null or unparseable input, otherwise the full English weekday name.
     */
    fun getDay(dateFormate: String?): String {
        var converted_date = "NA"
        if (dateFormate == null) {
            return "NA"
        }
        try {
            // The literal 'Z' marks UTC, so the time is read in UTC and its weekday given in the
            // device's zone.
            val apiDf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale("en"))
            apiDf.timeZone = TimeZone.getTimeZone("UTC")
            val date = apiDf.parse(dateFormate!!)
            val df = SimpleDateFormat("EEEE", Locale("en"))
            converted_date = df.format(date!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return converted_date
    }

    /**
     * Every getter below reads the default SharedPreferences under a fixed key and returns null or
     * the stated default when that key was never written.
     */
    fun getDefaultDeviceId(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("defaultDeviceId", null)
    }

    fun getDefaultDeviceImei(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("defaultDeviceImei", null)
    }

    fun getDeviceId(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("deviceId", null)
    }

    /**
     * Works like getDateDifference, but the input is space-separated local time and the window is
     * 24 hours. It throws NullPointerException if parse returns null.
     */
    fun getDialogDifference(date: String): Boolean {
        val apiDf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale("en"))
        try {
            val offlineDate = apiDf.parse(date)
            val currentDate = Date()
            val differenceTime = getDateDiff(offlineDate!!, currentDate, TimeUnit.HOURS)
            if (differenceTime <= 24) {
                return true
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return false
    }

    fun getEmail(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("email", null)
    }

    fun getFCM(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("fcm_token", null)
    }

    /**
     * Full display height in pixels, taken from the activity's window manager.
     */
    fun getHeight(activity: Activity): Int {
        val displayMetrics = DisplayMetrics()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    fun getIMEI(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("imei", null)
    }

    /**
     * The non-null default is returned when the key is absent, and toString gives a non-null
     * String type.
     */
    fun getInvitationBody(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("InvitedDeviceBody", "You have been invited to track the device, Do you know the user? ").toString()
    }

    fun getInvitationId(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("InvitedDeviceId", null)
    }

    fun getInvitationTitle(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("InvitedDeviceTitle", "New Invitation Received").toString()
    }

    /**
     * Lists the update-interval choices allowed for a battery level: 80 or more gives all five,
     * 50–79 gives four, 25–49 gives three, 16–24 gives two, and below 16 or null gives only "5".
     * Example: "55" gives 5, 10, 15 and 30. Non-integer text throws NumberFormatException.
     */
    fun getLiveTrackingProgress(batterylevel: String?): Array<String> {
        if (batterylevel == null) {
            return arrayOf("5")
        }
        val batLevel = batterylevel.toInt()
        return if (batLevel >= 80) {
            arrayOf("5", "10", "15", "30", "60")
        } else if (batLevel >= 50) {
            arrayOf("5", "10", "15", "30")
        } else if (batLevel >= 25) {
            arrayOf("5", "10", "15")
        } else if (batLevel >= 16) {
            arrayOf("5", "10")
        } else {
            arrayOf("5")
        }
    }

    /**
     * When getOfflineStatus is true, the safe-zone state picks the constant. A count of 0 gives
     * NOSAFEZONE_MARKER, and safezoneStatus!! is only evaluated when the count is above 0, where
     * null throws. Otherwise the result is OFFLINE_MARKER.
     */
    fun getMarkerColor(
        battery: String?,
        powerStatus: Boolean?,
        updatedAt: String?,
        safezoneStatus: Boolean?,
        safeZoneCount: Int
    ): String {
        return if (getOfflineStatus(battery, powerStatus, updatedAt)) {
            if (safeZoneCount > 0)
                if (safezoneStatus!!)
                    Constants.INSAFEZONE_MARKER
                else
                    Constants.OUTSAFEZONE_MARKER
            else
                Constants.NOSAFEZONE_MARKER
        } else {
            Constants.OFFLINE_MARKER
        }
    }

    fun getName(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("name", "Hello Guest").toString()
    }

    /**
     * True only when powerStatus is false, updatedAt is within 48 hours, and battery parses to
     * more than 1. && short-circuits, so battery.toInt() only runs after the earlier tests pass.
     * powerStatus!! throws on null. setBatteryText repeats the same test.
     */
    fun getOfflineStatus(battery: String?, powerStatus: Boolean?, updatedAt: String?): Boolean {
        return !powerStatus!! && getDateDifference(updatedAt) && battery != null && battery.toInt() > 1
    }

    fun getProfilePic(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("profilePic", null)
    }

    /**
     * Like getDate, but gives the abbreviated English weekday, such as "Mon".
     */
    fun getReportDay(before: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -before)
        val yesterday = calendar.time
        val dateFormat = SimpleDateFormat("EEE", Locale("en"))
        return dateFormat.format(yesterday)
    }

    /**
     * The device ID itself is the preference key, so each device has its own stored value.
     */
    fun getSafezoneDate(context: Context, deviceID: String?): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(deviceID, null)
    }

    fun getToken(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("token", null)
    }

    fun getTutorial(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tutorial", false)
    }

    fun getUserId(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("user_id", null)
    }

    /**
     * Turns each pair of hex digits into one character. Example: "4869" gives 0x48 = 72 'H' and
     * 0x69 = 105 'i', which is "Hi". An odd length throws when substring runs past the end, and
     * non-hex digits throw NumberFormatException.
     */
    fun hexToASCII(hexValue: String): String {
        val output = StringBuilder()
        var i = 0
        while (i < hexValue.length) {
            val str = hexValue.substring(i, i + 2)
            output.append(str.toInt(16).toChar())
            i += 2
        }
        return output.toString()
    }

    fun isFCMSaved(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fcm_saved", false)
    }

    /**
     * Runs the checks in a fixed order and returns the first failure: length, digit, lowercase,
     * uppercase, special character, whitespace. The first five checks trim characters at or below
     * ' ' first, but the last check uses the untrimmed text, so a leading space passes the earlier
     * checks and then fails with ERROR_SPACE. Example: "Abc12!" succeeds, while "abc12!" gives
     * ERROR_NO_UPPERCASE. Only @#$%^&+=! count as special characters.
     */
    fun isPasswordValid(context: Context, password: String): Constants.PasswordCheck {
        val tempPass = password.trim { it <= ' ' }
        if (tempPass.length < 6) {
            return Constants.PasswordCheck(
                context.getString(R.string.PASSWORD_ERROR_MIN_DIGITS),
                Constants.passwordStatus.ERROR_MINIMUM_CHARACTERS
            )
        }
        val digitPassword = password.trim { it <= ' ' }
        if (!digitPassword.matches(".*\\d+.*".toRegex()))        //regex = (?=.*\\d) for not using regex just use  .*[0-9].*
        {
            return Constants.PasswordCheck(context.getString(R.string.PASSWORD_ERROR_NO_DIGITS), Constants.passwordStatus.ERROR_NO_DIGITS)
        }
        val lowercasePassword = password.trim { it <= ' ' }
        if (!lowercasePassword.matches("(.*[a-z].*)".toRegex())) {
            return Constants.PasswordCheck(context.getString(R.string.PASSWORD_ERROR_NO_LOWERCASE), Constants.passwordStatus.ERROR_NO_LOWERCASE)
        }
        val uppercasePassword = password.trim { it <= ' ' }
        if (!uppercasePassword.matches("(.*[A-Z].*)".toRegex())) {
            return Constants.PasswordCheck(context.getString(R.string.PASSWORD_ERROR_NO_UPPERCASE), Constants.passwordStatus.ERROR_NO_UPPERCASE)
        }
        val specialPassword = password.trim { it <= ' ' }
        if (!specialPassword.matches("(.*[@#$%^&+=!].*)".toRegex())) {
            return Constants.PasswordCheck(context.getString(R.string.PASSWORD_ERROR_NO_SPECIAL_CHARACTER), Constants.passwordStatus.ERROR_NO_SPECIAL_CHARACTER)
        }
        // matches() needs the whole string to be non-whitespace, so a space anywhere fails.
        return if (!password.matches("(\\S+$)".toRegex())) {
            Constants.PasswordCheck(context.getString(R.string.PASSWORD_ERROR_NO_SPACE), Constants.passwordStatus.ERROR_SPACE)
        } else Constants.PasswordCheck(context.getString(R.string.PASSWORD_SUCCESS), Constants.passwordStatus.SUCCESS)
    }

    fun isRememberUser(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remember_user", false)
    }

    /**
     * Accepts only "#" followed by exactly 6 or 3 hex digits, in either case. An alpha channel is
     * not accepted.
     */
    fun isValidColor(color: String): Boolean {
        val hexPattern = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$"
        val pattern = Pattern.compile(hexPattern)
        val matcher = pattern.matcher(color)
        return matcher.matches()
    }

    fun isValidEmail(email: String): Boolean {
        val expression = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
        val pattern = Pattern.compile(expression)
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }

    /**
     * True for 6 or more characters, the same test as isValidOTP. Content is not checked.
     */
    fun isValidLoginPassword(otp: String?): Boolean {
        return (otp != null && otp.length > 5)
    }

    /**
     * Needs at least 9 characters, all digits, so a leading "+" or any spaces fail.
     */
    fun isValidMobile(mobile: String?): Boolean {
        val p: Pattern
        val m: Matcher
        val mobilePattern = "(\\d+)"
        if (mobile != null && mobile.length >= 9) {
            p = Pattern.compile(mobilePattern)
            m = p.matcher(mobile)
            return m.matches()
        }
        return false
    }

    /**
     * False for null, empty, or whitespace-only names. Any other content passes.
     */
    fun isValidName(name: String?): Boolean {
        val p: Pattern
        val m: Matcher
        val namePattern = "(\\s+)"
        if (name == null || name.isEmpty()) {
            return false
        } else {
            p = Pattern.compile(namePattern)
            m = p.matcher(name)
            return !m.matches()
        }
    }

    fun isValidOTP(otp: String?): Boolean {
        return (otp != null && otp.length > 5)
    }

    /**
     * Percentage truncated toward zero and capped at 100. Example: 3 of 8 gives 37.5, which
     * becomes 37. A target of 0 gives Infinity, which is capped to 100, or NaN when obtained is
     * also 0, which toInt turns into 0.
     */
    fun loadProgressCalculation(
        obtained: Int,
        target: Int
    ): Int {
        val TOTAL_PERCENTAGE = 100.0
        val percentage = obtained.toDouble() / target * TOTAL_PERCENTAGE
        // Avoid percentage more than 100%
        return if (percentage > TOTAL_PERCENTAGE) {
            100
        } else percentage.toInt()
    }

    /**
     * Formats minutes and seconds within the current hour. Example: 125000 ms gives "02:05". Hours
     * are dropped, so 1 h 2 min 5 s also gives "02:05".
     */
    @SuppressLint("DefaultLocale")
    fun otpTimeFormatter(milliSeconds: Long): String {
        return String.format(
            "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliSeconds) -
                    TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(milliSeconds)
                    ),
            TimeUnit.MILLISECONDS.toSeconds(milliSeconds) -
                    TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(milliSeconds)
                    )
        )
    }

    /**
     * Building the BigDecimal from the float's decimal text avoids the float's binary expansion.
     * Example: 154.32361 at 0 places gives "154", and 2.5 gives "3". At scale 0 the result has no
     * decimal point, so callers can parse it with toInt().
     */
    fun round(value: Float, places: Int): String {
        var bd = BigDecimal(value.toString())
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP)
        return bd.toString()
    }

    /**
     * "255" is treated like null and gets the same color. Other values fall into bands of ≤15,
     * 16–30, 31–50, 51–60 and above 60, each with its own color. Non-integer text throws
     * NumberFormatException.
     */
    fun setBatteryColor(battery: String?): String {
        return if (battery == null || battery.contentEquals("255")) {
            "#ffffff"
        } else {
            val batLevel = battery.toInt()
            if (batLevel <= 15) {
                "#fa0a1b"
            } else if (batLevel <= 30) {
                "#ff9400"
            } else if (batLevel <= 50) {
                "#eae819"
            } else if (batLevel <= 60) {
                "#1aac91"
            } else {
                "#4eff7f"
            }
        }
    }

    /**
     * Null and "255" keep the empty icon, and so do levels below 2. Other bands step at 15, 30,
     * 50, 60, 80 and 90. Example: "85" gives ic_battery_90.
     */
    fun setBatteryIcon(battery: String?): Int {
        var batStatus = R.drawable.ic_battery_empty
        if (battery != null && !battery.contentEquals("255")) {
            val batLevel = battery.toInt()
            if (batLevel < 2) {
                batStatus = R.drawable.ic_battery_empty
            } else if (batLevel <= 15) {
                batStatus = R.drawable.ic_battery_20
            } else if (batLevel <= 30) {
                batStatus = R.drawable.ic_battery_30
            } else if (batLevel <= 50) {
                batStatus = R.drawable.ic_battery_50
            } else if (batLevel <= 60) {
                batStatus = R.drawable.ic_battery_60
            } else if (batLevel <= 80) {
                batStatus = R.drawable.ic_battery_80
            } else if (batLevel <= 90) {
                batStatus = R.drawable.ic_battery_90
            } else {
                batStatus = R.drawable.ic_battery_full
            }
        }
        return batStatus
    }

    /**
     * Uses the same test as getOfflineStatus. Example: "55" with powerStatus false and a recent
     * update gives "55 %", while powerStatus true or a battery of "1" gives "Offline".
     */
    fun setBatteryText(battery: String?, powerStatus: Boolean?, updatedAt: String?): String {
        return if (!powerStatus!! && getDateDifference(updatedAt) && battery != null && battery.toInt() > 1) {
            "$battery %"
        } else {
            "Offline"
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    fun setIMEI(context: Context, imei: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("imei", imei)
            .apply()
    }

    /**
     * The three values must be read before clear(), because clear() removes them. Both apply()
     * calls update the in-memory map in order, so the restored keys survive the clear. Users who
     * are not remembered lose everything, including the tutorial flag.
     */
    fun setLogout(context: Context) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val name = sharedPreferences.getString("name", null)
        val isRememberUser = sharedPreferences.getBoolean("remember_user", false)
        val isTutorialDone = sharedPreferences.getBoolean("tutorial", false)
        sharedPreferences.edit().clear().apply()
        if (isRememberUser) {
            sharedPreferences.edit()
                .putBoolean("remember_user", isRememberUser)
                .putBoolean("tutorial", isTutorialDone)
                .putString("name", name)
                .apply()
        }
    }

    /**
     * A null or invalid color leaves bgIv untinted and gives the battery background and badge a
     * fixed fallback color. A valid color is applied to all three views, and SRC_IN keeps the
     * marker shape's alpha while replacing its color.
     */
    fun setMarkerColor(
        color: String?,
        bgIv: AppCompatImageView,
        badgeBg: AppCompatImageView,
        bgBatIv: RelativeLayout
    ) {
        if (color == null || !isValidColor(color)) {
            bgBatIv.setBackgroundColor(Color.parseColor("#0EBFE9"))
            badgeBg.setColorFilter(Color.parseColor("#0EBFE9"))
        } else {
            bgIv.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN)
            badgeBg.setColorFilter(Color.parseColor(color))
            bgBatIv.setBackgroundColor(Color.parseColor(color))
        }
    }

    /**
     * Counts of 0 or below hide the badge, and counts above 99 show "99+", so 150 displays as
     * "99+".
     */
    fun setMarkerNotification(
        notificationCount: Int,
        badgeLayout: RelativeLayout,
        badgeCount: AppCompatTextView
    ) {
        if (notificationCount > 0) {
            badgeLayout.visibility = View.VISIBLE
            if (notificationCount > 99) {
                badgeCount.text = "99+"
            } else {
                badgeCount.text = notificationCount.toString()
            }
        } else {
            badgeLayout.visibility = View.GONE
        }
    }

    fun setTutorial(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("tutorial", true)
            .apply()
    }

    /**
     * Builds one explicit ACTION_SEND intent for each activity that handles text/plain. When no
     * app can receive text, nothing is started.
     */
    fun shareApp(ctx: Context, name: String) {
        // share intent
        val data =
            "$name wants you to join TrackeR\n, Get the app at "
        val appDownload = "http://www..com"
        val shareBody = data + appDownload
        // share intents
        val targetedShareIntents: MutableList<Intent> =
            ArrayList()
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.type = "text/plain"
        val resInfo = ctx.packageManager.queryIntentActivities(share, 0)
        if (!resInfo.isEmpty()) {
            for (info in resInfo) {
                val targetedShare = Intent()
                val packageName = info.activityInfo.packageName
                targetedShare.component = ComponentName(packageName, info.activityInfo.name)
                targetedShare.action = Intent.ACTION_SEND
                targetedShare.type = "text/plain"
                // A plain substring test, so any package whose name contains "mail" also gets the
                // subject line.
                if (packageName.contains("android.email") || packageName.contains("android.gm") || packageName.contains(
                        "mail"
                    )
                ) {
                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, "TrackeR app invite")
                    targetedShare.putExtra(Intent.EXTRA_TEXT, shareBody)
                } else {
                    targetedShare.putExtra(Intent.EXTRA_TEXT, shareBody)
                }
                targetedShare.setPackage(packageName)
                targetedShareIntents.add(targetedShare)
            }
            if (!targetedShareIntents.isEmpty()) {
                val chooserIntent =
                    Intent.createChooser(targetedShareIntents.removeAt(0), "Choose an app to share")
                chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    targetedShareIntents.toTypedArray<Parcelable>()
                )
                ctx.startActivity(chooserIntent)
            }
        }
    }

    /**
     * The Calendar's GMT zone does not affect the result, because the formatter writes the instant
     * in the device's default zone. The "Z" pattern gives a value like "+0530", which is cut after
     * the sign and hours to give "+05:30". "-0800" likewise becomes "-08:00".
     */
    @SuppressLint("SimpleDateFormat")
    fun timeZone(): String {
        val cal = Calendar.getInstance(
            TimeZone.getTimeZone("GMT"),
            Locale.getDefault()
        )
        val currentLocalTime = cal.time
        val date =
            SimpleDateFormat("Z")
        val localTime = date.format(currentLocalTime)
        return StringBuilder()
            .append(localTime.substring(0, 3))
            .append(":")
            .append(localTime.substring(3, 5))
            .toString()
    }

    /**
     * The scheme may appear anywhere in the string, not only at its start.
     */
    fun urlValidator(url: String?): Boolean {
        return url != null && (url.contains("http://") || url.contains("https://"))
    }

    /**
     * Maps positions 1 to 5 onto 5, 10, 15, 30 and 60 minutes, the same values
     * getLiveTrackingProgress offers. Any other input gives 5.
     */
    fun formatProgress(progress: Int): Int {
        var mProgress = 5
        when (progress) {
            1 -> mProgress = 5
            2 -> mProgress = 10
            3 -> mProgress = 15
            4 -> mProgress = 30
            5 -> mProgress = 60
        }
        return mProgress
    }
}
