/*
 * Pairs the barber and the service chosen for one booking.
 */
package com.brimelix.tucortedo

import com.brimelix.tucortedo.mobile.MobileBarber
import com.brimelix.tucortedo.mobile.MobileService

data class BookingTarget(
    val barber: MobileBarber,
    val service: MobileService,
)
