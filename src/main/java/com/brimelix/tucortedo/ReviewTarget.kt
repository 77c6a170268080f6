/*
 * Same shape as ReportTarget, yet a separate type, so the two never compare equal.
 */
package com.brimelix.tucortedo

import com.brimelix.tucortedo.mobile.MobileAppointment

internal data class ReviewTarget(val appointment: MobileAppointment)
