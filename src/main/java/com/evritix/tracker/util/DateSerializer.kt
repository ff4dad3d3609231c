package com.evritix.tracker.util

import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type
import java.util.Date

/**
 * Writes a Date put in a request's path, query or form field in Utils.DATE_FORMAT.
 */
class DateSerializer : Converter.Factory() {
    /**
     * Returning null for other types lets Retrofit go on to the next factory or its default
     * conversion.
     */
    override fun stringConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<*, String>? =
            if (type == Date::class.java) Converter<Date, String> { Utils.DATE_FORMAT.format(it) } else null
}
