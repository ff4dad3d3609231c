/*
 * Reads one map entry as text and converts it to a String, Int, Double or Boolean, returning a
 * zero value when parsing fails.
 */
package com.evritix.tracker.firebase.models

fun <K, V> Map<K, V>.formatToString(key: K): String? {
    // A missing key or null value becomes the text "null", not a Kotlin null.
    return java.lang.String.valueOf(get(key))
}

fun <K, V> Map<K, V>.formatToInt(key: K): Int {
    return try {
        // A stored Double 12.0 becomes "12.0", fails integer parsing and yields 0.
        Integer.parseInt(java.lang.String.valueOf(get(key)))
    } catch (ex: Exception) {
        0
    }
}

fun <K, V> Map<K, V>.formatToDouble(key: K): Double {
    return try {
        java.lang.Double.parseDouble(java.lang.String.valueOf(get(key)))
    } catch (ex: Exception) {
        0.0
    }
}

fun <K, V> Map<K, V>.formatToBoolean(key: K): Boolean {
    return try {
        // parseBoolean never throws, and only a case-insensitive "true" gives true.
        java.lang.Boolean.parseBoolean(java.lang.String.valueOf(get(key)))
    } catch (ex: Exception) {
        false
    }
}
