/*
 * Carries a picked map address with its numeric coordinates.
 */
package com.brimelix.tucortedo

internal data class MapLocationSelection(
    val address: String,
    val latitude: Double,
    val longitude: Double,
)
