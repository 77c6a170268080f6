/*
 * Bundles phone and pending-email state with lists of MobileSecuritySession and
 * MobileSecurityActivity values into one immutable value, with equality and copy supplied by the
 * data class.
 */
package com.brimelix.tucortedo.mobile

data class MobileSecurityOverview(
    val phone: String,
    val phoneVerified: Boolean,
    val phoneVerifiedAt: String,
    val phoneTestModeEnabled: Boolean,
    val phoneTestCodePreview: String,
    val pendingEmail: String,
    val pendingEmailExpiresAt: String,
    val hasPendingEmailChange: Boolean,
    val activeSessions: List<MobileSecuritySession>,
    val recentActivity: List<MobileSecurityActivity>
)
