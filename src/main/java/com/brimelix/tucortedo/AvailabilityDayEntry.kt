/*
 * Describes one day's availability as an enabled flag plus start and end times kept as strings.
 */
package com.brimelix.tucortedo

internal data class AvailabilityDayEntry(
    val enabled: Boolean,
    val start: String,
    val end: String
)
