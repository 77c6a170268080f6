/*
 * Holds a title and subtitle with the latitude and longitude of a point to preview.
 */
package com.brimelix.tucortedo

internal data class BarberMapPreview(
    val title: String,
    val subtitle: String,
    val latitude: Double,
    val longitude: Double
)
