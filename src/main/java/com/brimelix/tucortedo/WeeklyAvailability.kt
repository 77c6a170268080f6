/*
 * The week as the schedule editors show it (ISO day numbers, Monday 1 to Sunday 7, with their
 * Spanish names) and the weekly availability as the server receives it: one slot a day.
 */
package com.brimelix.tucortedo

import kotlinx.serialization.Serializable

internal val WEEK_DAY_OPTIONS: List<Pair<Int, String>> = listOf(
    1 to "Lunes",
    2 to "Martes",
    3 to "Miércoles",
    4 to "Jueves",
    5 to "Viernes",
    6 to "Sábado",
    7 to "Domingo",
)

@Serializable
internal data class AvailabilitySlot(
    val day: Int,
    val start: String,
    val end: String,
    val enabled: Boolean = true,
)

// The days in week order. Only open days are sent, unless preserveLegacy keeps closed days too
// (flagged enabled = false) so that hours stored for them survive.
internal fun weeklyAvailabilityToSlots(
    weeklyAvailability: Map<Int, AvailabilityDayEntry>,
    preserveLegacy: Boolean,
): List<AvailabilitySlot> = weeklyAvailability.toSortedMap()
    .filterValues { it.enabled || preserveLegacy }
    .map { (day, entry) -> AvailabilitySlot(day, entry.start.trim(), entry.end.trim(), entry.enabled) }
