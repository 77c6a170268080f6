/*
 * Holds one support case as an immutable value: who opened it, which analyst handles it, its state
 * and a summary of its latest message.
 */
package com.brimelix.tucortedo.mobile

/**
 * Only the analyst id may be null; every date is kept as a plain string.
 */
data class MobileSupportCase(
    val id: Int,
    val requesterUserId: Int,
    val assignedAnalystUserId: Int?,
    val subject: String,
    val category: String,
    val priority: String,
    val status: String,
    val requesterName: String,
    val requesterEmail: String,
    val requesterRole: String,
    val assignedAnalystName: String,
    val lastMessagePreview: String,
    val lastMessageSenderRole: String,
    val lastMessageCreatedAt: String,
    val lastMessageAt: String,
    val closedAt: String,
    val createdAt: String,
    val updatedAt: String,
)
