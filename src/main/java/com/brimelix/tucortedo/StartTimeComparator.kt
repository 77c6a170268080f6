/*
 * Sort key for appointment lists, comparing parsed start times as epoch milliseconds.
 */
package com.brimelix.tucortedo

import com.brimelix.tucortedo.mobile.MobileAppointment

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
