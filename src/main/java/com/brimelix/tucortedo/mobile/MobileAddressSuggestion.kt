/*
 * Holds a place suggestion with display texts and optional coordinates that default to null.
 */
package com.brimelix.tucortedo.mobile

data class MobileAddressSuggestion(
  val description: String,
  val placeId: String,
  val mainText: String,
  val secondaryText: String,
  val latitude: Double? = null,
  val longitude: Double? = null
)
