/*
 * Gson calls this for each Date field it reads, and the text must parse with Utils.DATE_FORMAT.
 */
package com.evritix.tracker.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.text.ParseException
import java.util.Date

/**
 * Reads the server's dates, written in Utils.DATE_FORMAT.
 */
class DateDeserializer : JsonDeserializer<Date> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        try {
            // Text the format cannot read raises ParseException, which is rewrapped so that Gson
            // reports a JSON error with the cause kept.
            return Utils.DATE_FORMAT.parse(json.asString)!!
        } catch (e: ParseException) {
            throw JsonParseException(e)
        }
    }
}
