/*
 * Holds one barber service's editable fields; only name, description, duration and price are
 * required, while the id, home-pricing fields and active flag have defaults.
 */
package com.brimelix.tucortedo.mobile

data class MobileBarberServiceUpdate(
    val serviceId: Int? = null,
    val name: String,
    val description: String,
    val durationMinutes: Int,
    val price: Double,
    val homePricingMode: String = "none",
    val homeBaseFee: Double? = null,
    val homePricePerKm: Double? = null,
    val homeRegionFeesJson: String = "",
    val isActive: Boolean = true
)
