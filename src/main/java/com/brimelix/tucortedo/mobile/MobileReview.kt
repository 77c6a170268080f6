/*
 * Holds one review's rating, text, service, client name and timestamp strings.
 */
package com.brimelix.tucortedo.mobile

data class MobileReview(
    val rating: Int,
    val comment: String,
    val serviceName: String,
    val clientName: String,
    val createdAt: String,
    val updatedAt: String,
)
