/*
 * Holds a barber card's display values, all preformatted strings except today's availability flag.
 */
package com.brimelix.tucortedo.ui.components

data class BarberCardUiModel(
    val name: String,
    val specialty: String,
    val rating: String,
    val distance: String,
    val priceRange: String,
    val isAvailableToday: Boolean
)
