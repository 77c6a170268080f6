/*
 * A click handler, usable as a no-argument function, that marks a service for editing and then
 * opens the editor through state shared with the caller.
 */
package com.brimelix.tucortedo

import androidx.compose.runtime.MutableState

import com.brimelix.tucortedo.mobile.MobileService

// Opens the service editor for the given service.
class BarberServicesTabEditClick(
  private val service: MobileService,
  private val editingService: MutableState<MobileService?>,
  private val showEditor: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    // The service is stored before the editor flag is raised, so the editor already has the
    // service it should show.
    editingService.value = service
    showEditor.value = true
  }
}
