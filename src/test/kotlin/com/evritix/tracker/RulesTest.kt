/*
 * Checks the helper rules in Utils and AdParser with fixed inputs and the real clock: form
 * validators, the password checks, battery and marker display values, live-tracking durations, UTC
 * date handling, weight conversion and advertising-record parsing. Robolectric runs the class
 * because the password check takes an application context and the battery icons are resources. The
 * tests share no state, and the one that changes the default time zone restores it before it ends.
 */
package com.evritix.tracker

import com.evritix.tracker.others.Constants.passwordStatus
import com.evritix.tracker.util.Utils
import com.evritix.tracker.util.bluetoothUtils.AdParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Gives a time the given number of hours before now, in the UTC form the server sends, so the
     * last-seen rules are tested against the clock; hoursAgo(2) subtracts 7,200,000 ms, and the
     * Long literal keeps the product out of Int overflow.
     */
    private fun hoursAgo(hours: Int): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() - hours * 3600000L))

    @Test
    fun formChecks() {
        assertTrue(Utils.isValidEmail("ann.lee@mail.example.com"))
        assertFalse(Utils.isValidEmail("ann@mail"))
        assertFalse(Utils.isValidName("   "))
        assertTrue(Utils.isValidName("Rex"))
        assertFalse(Utils.isValidOTP("12345"))
        assertTrue(Utils.isValidOTP("123456"))
        // A mobile number needs nine characters that are all digits: eight digits fail, nine pass,
        // and a letter in the ninth place fails.
        assertFalse(Utils.isValidMobile("12345678"))
        assertTrue(Utils.isValidMobile("123456789"))
        assertFalse(Utils.isValidMobile("12345678a"))
    }

    @Test
    fun passwordRulesReportTheFirstMissingKind() {
        val context = RuntimeEnvironment.getApplication()
        // Each password lacks one kind, and the status names the first failing check in this
        // order: length, digits, lowercase, uppercase, special character, space. "Ab1!" has every
        // kind but only four characters, so length is reported, and "Abcde1!" passes, so seven
        // characters meet the minimum.
        assertEquals(passwordStatus.ERROR_MINIMUM_CHARACTERS, Utils.isPasswordValid(context, "Ab1!").status)
        assertEquals(passwordStatus.ERROR_NO_DIGITS, Utils.isPasswordValid(context, "Abcdef!").status)
        assertEquals(passwordStatus.ERROR_NO_LOWERCASE, Utils.isPasswordValid(context, "ABCDE1!").status)
        assertEquals(passwordStatus.ERROR_NO_UPPERCASE, Utils.isPasswordValid(context, "abcde1!").status)
        assertEquals(passwordStatus.ERROR_NO_SPECIAL_CHARACTER, Utils.isPasswordValid(context, "Abcde12").status)
        assertEquals(passwordStatus.ERROR_SPACE, Utils.isPasswordValid(context, "Abc de1!").status)
        assertEquals(passwordStatus.SUCCESS, Utils.isPasswordValid(context, "Abcde1!").status)
    }

    @Test
    fun batteryTextColourAndOfflineRules() {
        // The level with " %" shows only while the device counts as online; the offline flag, a
        // last-seen time 49 hours back, or a level of "1" each give "Offline" on its own.
        assertEquals("57 %", Utils.setBatteryText("57", false, hoursAgo(2)))
        assertEquals("Offline", Utils.setBatteryText("57", true, hoursAgo(2)))
        assertEquals("Offline", Utils.setBatteryText("57", false, hoursAgo(49)))
        assertEquals("Offline", Utils.setBatteryText("1", false, hoursAgo(2)))
        // The colour changes between levels 15 and 16, and "255" gets a colour of its own apart
        // from the normal range.
        assertEquals("#fa0a1b", Utils.setBatteryColor("15"))
        assertEquals("#ff9400", Utils.setBatteryColor("16"))
        assertEquals("#ffffff", Utils.setBatteryColor("255"))
        assertEquals("#4eff7f", Utils.setBatteryColor("61"))
        assertEquals(R.drawable.ic_battery_empty, Utils.setBatteryIcon("1"))
        assertEquals(R.drawable.ic_battery_full, Utils.setBatteryIcon("91"))
    }

    @Test
    fun markerColourFollowsOnlineAndSafeZoneState() {
        // With a fresh last-seen time the colour follows the safe-zone flag, so inside, outside
        // and unknown (null with a count of 0) each differ; 50 hours without contact gives the
        // offline colour even when the flag says inside.
        assertEquals("#00c081", Utils.getMarkerColor("50", false, hoursAgo(1), true, 1))
        assertEquals("#c54b57", Utils.getMarkerColor("50", false, hoursAgo(1), false, 1))
        assertEquals("#ff9f37", Utils.getMarkerColor("50", false, hoursAgo(1), null, 0))
        assertEquals("#757679", Utils.getMarkerColor("50", false, hoursAgo(50), true, 1))
    }

    @Test
    fun liveTrackingDurationsShrinkWithTheBattery() {
        // The offered durations shrink as the battery drops, so one cut-off lies between 79 and 80
        // and another between 15 and 16.
        assertArrayEquals(arrayOf("5", "10", "15", "30", "60"), Utils.getLiveTrackingProgress("80"))
        assertArrayEquals(arrayOf("5", "10", "15", "30"), Utils.getLiveTrackingProgress("79"))
        assertArrayEquals(arrayOf("5", "10", "15"), Utils.getLiveTrackingProgress("25"))
        assertArrayEquals(arrayOf("5", "10"), Utils.getLiveTrackingProgress("16"))
        assertArrayEquals(arrayOf("5"), Utils.getLiveTrackingProgress("15"))
        assertEquals(30, Utils.formatProgress(4))
        assertEquals(5, Utils.formatProgress(9))
    }

    @Test
    fun serverTimesAreReadAndWrittenInUtc() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // 02:00 UTC on a Monday is still Sunday evening in New York.
            assertEquals("Sunday", Utils.getDay("2026-12-14T02:00:00.000Z"))
            // currentTDate must be written in UTC: parsed back as UTC it has to lie within a
            // minute of now, which a local time marked with Z would miss by the New York offset.
            val written = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(Utils.currentTDate)!!
            assertTrue(Math.abs(written.time - System.currentTimeMillis()) < 60000)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun weightConversions() {
        assertEquals(154, Utils.convertKgToPound("70"))
        assertEquals("70", Utils.convertPoundToKg("154"))
        assertEquals(0, Utils.convertKgToPound("0"))
    }

    @Test
    fun advertisingElementsReadAsText() {
        // The record holds four elements and then zero padding; the parser returns the elements in
        // order as text, and the padding adds none.
        val record = byteArrayOf(2, 0x01, 0x06,
            7, 0xFF.toByte(), 0x5B, 0x05, 0x12, 0x34, 0x56, 0x78,
            5, 0x05, 0x78, 0x56, 0x34, 0x12,
            6, 0xFF.toByte(), 0x5B, 0x05) + "123".toByteArray() + byteArrayOf(0, 0, 0)
        val texts = AdParser.parseAdData(record).map { it.toString() }
        assertEquals(listOf("Type 0x01: 06", "Manufacturer data (manufacturer: 055B): 12345678",
            "Complete list of 32-bit UUIDs: 12345678", "Manufacturer data (manufacturer: 055B): 123"), texts)
        // When the bytes stop partway through the second element, only the complete first element
        // comes back.
        assertEquals(1, AdParser.parseAdData(byteArrayOf(2, 0x01, 0x06, 9, 0xFF.toByte(), 1)).size)
    }
}
