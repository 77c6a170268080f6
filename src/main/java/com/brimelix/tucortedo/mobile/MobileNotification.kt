/*
 * Describes one notification with its ids, channel, type, status and text; timestamps are plain
 * strings, and only iconKey has a default, an empty string.
 */
package com.brimelix.tucortedo.mobile

data class MobileNotification(
    val id: Int,
    val appointmentId: Int,
    val supportCaseId: Int,
    val channel: String,
    val type: String,
    val title: String,
    val message: String,
    val scheduledAt: String,
    val sentAt: String,
    val status: String,
    val createdAt: String,
    val readAt: String,
    val isRead: Boolean,
    val iconKey: String = ""
)
