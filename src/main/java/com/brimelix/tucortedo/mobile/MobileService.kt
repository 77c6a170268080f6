/*
 * Pairs a service's barberId, name, duration and price with its home pricing settings.
 */
package com.brimelix.tucortedo.mobile

/**
 * Omitted home fields default to mode "none", null fees and empty region JSON text, and isActive
 * defaults to true.
 */
data class MobileService(
    val id: Int,
    val barberId: Int,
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
