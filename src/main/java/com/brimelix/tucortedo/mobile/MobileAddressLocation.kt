/*
 * Holds a resolved place with its address, zone and coordinates kept as strings.
 */
package com.brimelix.tucortedo.mobile

data class MobileAddressLocation(
  val placeId: String,
  val address: String,
  val zone: String,
  val latitude: String,
  val longitude: String
)
