/*
 * Bundles availability start, end and working days, all held as unparsed strings.
 */
package com.brimelix.tucortedo

internal data class AvailabilityScheduleSummary(
    val availabilityStart: String,
    val availabilityEnd: String,
    val workingDays: String
)
