/*
 * Holds one recorded security event with its source address, client string and timestamp.
 */
package com.brimelix.tucortedo.mobile

data class MobileSecurityActivity(
    val eventType: String,
    val description: String,
    val ipAddress: String,
    val userAgent: String,
    val createdAt: String
)
