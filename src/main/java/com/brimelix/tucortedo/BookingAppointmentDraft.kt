/*
 * Holds the form values for a booking as strings, including home-visit address parts and
 * coordinates.
 */
package com.brimelix.tucortedo

/**
 * Latitude and longitude are kept as strings here, not numbers.
 */
data class BookingAppointmentDraft(
    val appointmentDate: String,
    val appointmentTime: String,
    val notes: String,
    val locationType: String,
    val homeClientAddress: String,
    val homeClientBuildingNumber: String,
    val homeClientFloor: String,
    val homeClientUnitNumber: String,
    val homeClientPlaceId: String,
    val homeClientLatitude: String,
    val homeClientLongitude: String,
)
