/*
 * Pairs a checkout URL with its session id, both required strings.
 */
package com.brimelix.tucortedo.mobile

data class MobileCheckoutLink(
    val url: String,
    val sessionId: String
)
