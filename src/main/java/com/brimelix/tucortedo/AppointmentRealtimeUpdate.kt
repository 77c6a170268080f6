/*
 * Pairs an appointment id with a reason and a creation timestamp in epoch milliseconds, which is
 * overridable.
 */
package com.brimelix.tucortedo

internal data class AppointmentRealtimeUpdate(
    val appointmentId: Int,
    val reason: String,
    val eventAt: Long = System.currentTimeMillis()
)
