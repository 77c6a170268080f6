/*
 * Values for prefilling a support case; startTime and status stay plain strings.
 */
package com.brimelix.tucortedo

import com.brimelix.tucortedo.mobile.MobileAppointment

internal data class SupportCasePrefill(
    val appointmentId: Int,
    val requestOrigin: String,
    val subject: String,
    val serviceName: String,
    val startTime: String,
    val status: String
)

// Links a new support case to the appointment it is about; origin tells support where the user
// came from ("home" or "appointments").
internal fun buildSupportCasePrefill(appointment: MobileAppointment, origin: String): SupportCasePrefill =
    SupportCasePrefill(
        appointmentId = appointment.id,
        requestOrigin = origin,
        subject = "Ayuda con la cita #${appointment.id}: ${appointment.serviceName}".trim().removeSuffix(":"),
        serviceName = appointment.serviceName,
        startTime = appointment.startTime,
        status = appointment.status,
    )
