/*
 * Holds an action's outcome message, plus an optional debug code and closed-session count.
 */
package com.brimelix.tucortedo.mobile

data class MobileActionResult(
  val message: String,
  val debugCode: String = "",
  val closedSessions: Int = 0
)
