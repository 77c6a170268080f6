/*
 * Holds one message of a support case, linked to that case by supportCaseId.
 */
package com.brimelix.tucortedo.mobile

/**
 * isMine is a stored flag, not derived here from senderUserId.
 */
data class MobileSupportMessage(
    val id: Int,
    val supportCaseId: Int,
    val senderUserId: Int,
    val senderRole: String,
    val senderName: String,
    val senderAccountRole: String,
    val senderProfilePhotoPath: String = "",
    val message: String,
    val createdAt: String,
    val isMine: Boolean,
)
