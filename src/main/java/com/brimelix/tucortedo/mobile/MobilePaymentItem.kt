/*
 * Carries one appointment's payment data as immutable values: booking details alongside amounts,
 * currency, status text and whether payment is allowed.
 */
package com.brimelix.tucortedo.mobile

data class MobilePaymentItem(
    val appointmentId: Int,
    val appointmentStatus: String,
    val startTime: String,
    val serviceName: String,
    val counterpartName: String,
    val paymentStatus: String,
    val paymentStatusLabel: String,
    val paymentAmountTotal: Double,
    val paymentBarberAmount: Double,
    val paymentCurrency: String,
    val paymentCanPay: Boolean,
)
