/*
 * Immutable snapshot of an appointment chat: counterpart, send permission, messages and
 * translation flag.
 */
package com.brimelix.tucortedo.mobile

data class MobileAppointmentChatThread(
    val appointmentId: Int,
    val counterpartName: String,
    val counterpartRole: String,
    val canSend: Boolean,
    val messages: List<MobileAppointmentMessage>,
    val translationAvailable: Boolean = false,
)
