/*
 * Holds one session's id, client address and string, timestamps, and a current-session flag.
 */
package com.brimelix.tucortedo.mobile

data class MobileSecuritySession(
    val id: Int,
    val ipAddress: String,
    val userAgent: String,
    val createdAt: String,
    val lastSeenAt: String,
    val isCurrent: Boolean
)
