/*
 * Holds a call outcome: an ok flag, optional data, and the error details.
 */
package com.brimelix.tucortedo.mobile

data class MobileApiResult<T>(
  val ok: Boolean,
  val data: T? = null,
  val error: String? = null,
  val errorCode: String? = null,
  val registrationGrant: String? = null,
  val transportFailure: String? = null,
)
