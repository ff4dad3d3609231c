package com.evritix.tracker.util.bluetoothUtils

/**
 * Splits a Bluetooth LE advertisement into its elements (length, type, data). Each element reads
 * as text, so a tracker's manufacturer data reads "Manufacturer data (manufacturer: 055B): ..."
 * with its data as text when it is printable, else in hexadecimal.
 */
object AdParser {

    class AdElement(val type: Int, val data: ByteArray) {
        override fun toString(): String = when (type) {
            0x04, 0x05 -> (if (type == 0x05) "Complete" else "Incomplete") + " list of 32-bit UUIDs: " +
                    (0 until data.size / 4).joinToString(", ") { i -> hex(data.copyOfRange(i * 4, i * 4 + 4).reversedArray()) }
            // The first two data bytes are the company ID, little-endian, so bytes 5B 05 print as
            // 055B.
            0xFF -> if (data.size < 2) "Manufacturer data: " + hex(data)
                    else "Manufacturer data (manufacturer: " + hex(byteArrayOf(data[1], data[0])) + "): " + text(data.copyOfRange(2, data.size))
            else -> String.format("Type 0x%02X: %s", type, hex(data))
        }

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { String.format("%02X", it) }

        /**
         * Printable ASCII only, space to tilde. Any other byte prints the whole data in hex.
         */
        private fun text(bytes: ByteArray) = if (bytes.all { it in 0x20..0x7E }) String(bytes, Charsets.US_ASCII) else hex(bytes)
    }

    fun parseAdData(scanRecord: ByteArray): List<AdElement> {
        val elements = ArrayList<AdElement>()
        var pos = 0
        while (pos < scanRecord.size) {
            val length = scanRecord[pos].toInt() and 0xFF
            // A zero length ends the significant part (the rest is padding), as does an element
            // cut short by the end of the record.
            if (length == 0 || pos + length >= scanRecord.size) break
            val type = scanRecord[pos + 1].toInt() and 0xFF
            // The length counts the type byte and the data. With length 18 at pos 0, the data is
            // bytes 2 to 18, 17 bytes.
            elements.add(AdElement(type, scanRecord.copyOfRange(pos + 2, pos + 1 + length)))
            // The length byte is not counted in length, hence the +1.
            pos += length + 1
        }
        return elements
    }
}
