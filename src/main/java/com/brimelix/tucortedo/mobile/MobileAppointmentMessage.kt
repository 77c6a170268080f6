/*
 * Immutable chat message linked to its appointment by id, carrying sender details, text and
 * timestamp string.
 */
package com.brimelix.tucortedo.mobile

data class MobileAppointmentMessage(
    val id: Int,
    val appointmentId: Int,
    val senderId: Int,
    val senderName: String,
    val senderRole: String,
    val senderProfilePhotoPath: String = "",
    val message: String,
    val createdAt: String,
    val isMine: Boolean,
)
