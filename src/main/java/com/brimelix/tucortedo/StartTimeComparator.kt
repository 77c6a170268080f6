/*
 * Sort key for appointment lists, comparing parsed start times as epoch milliseconds.
 */
package com.brimelix.tucortedo

import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileAppointment
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Orders appointments by start time; unparseable times go last.
internal class StartTimeComparator : Comparator<MobileAppointment> {

    /**
     * Two unparseable times both map to Long.MAX_VALUE, so they compare as equal and return 0.
     */
    override fun compare(a: MobileAppointment, b: MobileAppointment): Int =
        compareValues(
            parseDateTime(a.startTime)?.time ?: Long.MAX_VALUE,
            parseDateTime(b.startTime)?.time ?: Long.MAX_VALUE
        )
}

// The server sends "yyyy-MM-dd HH:mm:ss" in its own time zone; the ISO "T" form and times without
// seconds are read too. Anything else, including trailing text, gives null.
internal fun parseDateTime(value: String): Date? {
    val text = value.trim()
    for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm")) {
        val format = SimpleDateFormat(pattern, Locale.US).apply {
            isLenient = false
            timeZone = MobileApiClient.currentServerTimeZone()
        }
        val position = ParsePosition(0)
        val date = format.parse(text, position)
        if (date != null && position.index == text.length) return date
    }
    return null
}
