/*
 * Wraps a single MobileAppointment; equality follows that appointment's equals.
 */
package com.brimelix.tucortedo

import com.brimelix.tucortedo.mobile.MobileAppointment

internal data class ReportTarget(val appointment: MobileAppointment)
