/*
 * Groups payment readiness flags; sellerLinkStatus defaults to null when omitted.
 */
package com.brimelix.tucortedo.mobile

data class MobilePaymentProfile(
    val hasSavedPaymentMethod: Boolean,
    val payoutsReady: Boolean,
    val sellerLinkStatus: String? = null,
)
