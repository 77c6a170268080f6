/*
 * Bundles PayPal feature flags, a payment profile, summary totals and counts, and per-appointment
 * payment items into one immutable value.
 */
package com.brimelix.tucortedo.mobile

data class MobilePaymentsOverview(
    val paypalCheckoutEnabled: Boolean,
    val paypalVaultEnabled: Boolean,
    val paypalSellerOnboardingEnabled: Boolean,
    val paymentProfile: MobilePaymentProfile,
    val totalAmount: Double,
    val totalBarberAmount: Double,
    val paidCount: Int,
    val pendingCount: Int,
    val summaryCurrency: String,
    val items: List<MobilePaymentItem>,
)
