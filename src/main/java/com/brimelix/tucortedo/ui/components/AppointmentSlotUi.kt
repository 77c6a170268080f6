/*
 * Describes one appointment slot to display, treated as available unless stated otherwise.
 */
package com.brimelix.tucortedo.ui.components

data class AppointmentSlotUi(
    val id: String,
    val label: String,
    val isAvailable: Boolean = true
)
