/*
 * Holds one appointment record as an immutable value: times, status, location, home pricing and
 * address, service and people, review and report flags, unread messages and payment details.
 */
package com.brimelix.tucortedo.mobile

/**
 * Only the home prices, distance and review rating may be null, so readers must handle them being
 * absent; canConfirm and canStart default to false when a caller omits them, and copy() changes
 * single fields.
 */
data class MobileAppointment(
    val id: Int,
    val clientId: Int,
    val barberId: Int,
    val startTime: String,
    val endTime: String,
    val status: String,
    val locationType: String,
    val notes: String,
    val homeBasePrice: Double?,
    val homeTravelPrice: Double?,
    val homeTotalPrice: Double?,
    val homeDistanceKm: Double?,
    val homeClientAddress: String,
    val homeClientBuildingNumber: String,
    val homeClientFloor: String,
    val homeClientUnitNumber: String,
    val serviceName: String,
    val price: Double,
    val barberName: String,
    val clientName: String,
    val clientPhone: String,
    val reviewRating: Int?,
    val reviewComment: String,
    val canReview: Boolean,
    val canReport: Boolean,
    val reportedUserId: Int,
    val unreadMessageCount: Int,
    val paymentStatus: String,
    val paymentStatusLabel: String,
    val paymentAmountTotal: Double,
    val paymentBarberAmount: Double,
    val paymentCurrency: String,
    val paymentCanPay: Boolean,
    val canConfirm: Boolean = false,
    val canStart: Boolean = false
)
