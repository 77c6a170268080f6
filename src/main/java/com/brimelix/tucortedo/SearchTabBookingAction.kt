/*
 * Handler typed (MobileService) -> Unit that pairs the chosen service with the captured barber.
 */
package com.brimelix.tucortedo

import androidx.compose.runtime.MutableState

import com.brimelix.tucortedo.mobile.MobileBarber
import com.brimelix.tucortedo.mobile.MobileService

internal class SearchTabBookingAction(
    private val barber: MobileBarber,
    private val selectedBooking: MutableState<BookingTarget?>,
) : (MobileService) -> Unit {

    override fun invoke(service: MobileService) {
        // Assigning a new BookingTarget notifies everything reading selectedBooking.
        this.selectedBooking.value = BookingTarget(this.barber, service)
    }
}
