/*
 * Holds a page of appointments for a role; the defaults mean no further pages.
 */
package com.brimelix.tucortedo.mobile

data class AppointmentsPayload(
  val role: String,
  val appointments: List<MobileAppointment>,
  val hasMore: Boolean = false,
  val nextOffset: Int = 0
)
