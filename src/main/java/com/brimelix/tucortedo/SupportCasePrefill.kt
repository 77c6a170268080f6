/*
 * Values for prefilling a support case; startTime and status stay plain strings.
 */
package com.brimelix.tucortedo

internal data class SupportCasePrefill(
    val appointmentId: Int,
    val requestOrigin: String,
    val subject: String,
    val serviceName: String,
    val startTime: String,
    val status: String
)
